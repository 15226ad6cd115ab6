package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Hash map from primitive int keys to objects, with chained buckets. The bucket array length is
 * always a power of two: 16 at start, doubled on each resize.
 */
public class IntHashTable {

	static class Entry {
		public final int key;
		public Object value;
		public Entry next;
		/**
		 * Cached spread hash of key, so lookups and resizes need not recompute it.
		 */
		public final int hash;

		Entry(int hash, int key, Object value, Entry next) {
			this.value = value;
			this.next = next;
			this.key = key;
			this.hash = hash;
		}

		/**
		 * Equal when keys match and values are both null or equal. The cached hash and the chain
		 * link are ignored.
		 */
		public final boolean equals(Object o) {
			if (!(o instanceof Entry))
				return false;
			Entry e = (Entry) o;
			int k1 = this.key;
			int k2 = e.key;
			if (k1 == k2) {
				Object v1 = this.value;
				Object v2 = e.value;
				if (v1 == v2 || (v1 != null && v1.equals(v2)))
					return true;
			}
			return false;
		}

		public final int hashCode() {
			return IntHashTable.hash(key)
					^ (value == null ? 0 : value.hashCode());
		}

		public final String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(key);
			sb.append("=");
			sb.append(value);
			return sb.toString();
		}
	}

	public transient IntHashTable.Entry table[];

	public transient int count;

	/**
	 * Resize point, three quarters of capacity: 12 for the initial 16 buckets.
	 */
	public int threshold = 12;

	/**
	 * Bumped on structural change only (insert of a new key, remove, clear). Overwriting a value
	 * leaves it unchanged.
	 */
	public transient volatile int modCount;

	public IntHashTable() {
		table = new IntHashTable.Entry[16];
	}

	// Spreads the key bits so that the low bits used for the bucket index vary.
	public static int hash(int key) {
		int h = key;
		h ^= h >>> 20 ^ h >>> 12;
		return h ^ h >>> 7 ^ h >>> 4;
	}

	private static int indexFor(int h, int length) {
		// Masks instead of modulo, so it relies on the power-of-two length. With 16 buckets, h &
		// 15 keeps the low four bits.
		return h & length - 1;
	}

	public final Object get(int key) {
		int hash = hash(key);
		for (IntHashTable.Entry e = table[indexFor(hash, table.length)]; e != null; e = e.next)
			if (e.hash == hash && e.key == key)
				return e.value;

		return null;
	}

	public final boolean containsKey(int key) {
		return findEntry(key) != null;
	}

	private IntHashTable.Entry findEntry(int key) {
		int hash = hash(key);
		for (IntHashTable.Entry e = table[indexFor(hash, table.length)]; e != null; e = e.next)
			if (e.hash == hash && e.key == key)
				return e;

		return null;
	}

	public final Object put(int key, Object value) {
		int hash = hash(key);
		int i = indexFor(hash, table.length);
		for (IntHashTable.Entry e = table[i]; e != null; e = e.next) {
			if (e.hash == hash && e.key == key) {
				Object oldValue = e.value;
				e.value = value;
				return oldValue;
			}
		}

		// Reached only for a new key, so replacing an existing value does not disturb running
		// enumerations.
		modCount++;
		addEntry(hash, key, value, i);
		return null;
	}

	private void resize(int newCapacity) {
		IntHashTable.Entry oldTable[] = table;
		int oldCapacity = oldTable.length;
		// At 2^30 buckets the table stops growing. The threshold becomes Integer.MAX_VALUE so no
		// further resize is attempted.
		if (oldCapacity == 0x40000000) {
			threshold = 0x7fffffff;
			return;
		} else {
			IntHashTable.Entry newTable[] = new IntHashTable.Entry[newCapacity];
			transfer(newTable);
			table = newTable;
			// 0.75 of the new capacity using shifts: 32 gives 16 + 8 = 24.
			threshold = (newCapacity >> 1) + (newCapacity >> 2);
			return;
		}
	}

	private void transfer(IntHashTable.Entry newTable[]) {
		IntHashTable.Entry src[] = table;
		int newCapacity = newTable.length;
		for (int j = 0; j < src.length; j++) {
			IntHashTable.Entry e = src[j];
			if (e != null) {
				// Each old bucket is cleared before its chain is relinked. Entries are pushed onto
				// new buckets, which reverses their order within a bucket.
				src[j] = null;
				do {
					IntHashTable.Entry next = e.next;
					int i = indexFor(e.hash, newCapacity);
					e.next = newTable[i];
					newTable[i] = e;
					e = next;
				} while (e != null);
			}
		}

	}

	public final Object remove(int key) {
		IntHashTable.Entry e = removeEntry(key);
		return e != null ? e.value : null;
	}

	private IntHashTable.Entry removeEntry(int key) {
		int hash = hash(key);
		int i = indexFor(hash, table.length);
		// prev starts equal to the head, which is how a match at the head is detected below.
		IntHashTable.Entry prev = table[i];
		IntHashTable.Entry e;
		for (e = prev; e != null;) {
			IntHashTable.Entry next = e.next;
			if (e.hash == hash && e.key == key) {
				modCount++;
				count--;
				if (prev == e)
					table[i] = next;
				else
					prev.next = next;
				return e;
			}
			prev = e;
			e = next;
		}

		// Here e is null: no entry had the key.
		return e;
	}

	public final void clear() {
		modCount++;
		IntHashTable.Entry tab[] = table;
		for (int i = 0; i < tab.length; i++)
			tab[i] = null;

		count = 0;
	}

	private void addEntry(int hash, int key, Object value, int bucketIndex) {
		IntHashTable.Entry e = table[bucketIndex];
		table[bucketIndex] = new IntHashTable.Entry(hash, key, value, e);
		// Tests the count before increment. With threshold 12, the 13th insert doubles 16 to 32.
		if (count++ >= threshold)
			resize(2 * table.length);
	}

	public final Enumeration elements() {
		return new Enumeration() {

			public final boolean hasMoreElements() {
				return entry != null;
			}

			public final Object nextElement() {
				// Fails on any insert, remove or clear made after the enumeration was created.
				if (modCount != expectedModCount) {
					throw new RuntimeException();
				} else {
					IntHashTable.Entry et = entry;
					if (et == null)
						throw new NoSuchElementException();
					entry = et.next;
					if (entry == null) {
						Entry t[] = table;
						// Skips empty buckets until one with a chain is found. If none is found,
						// entry stays null and hasMoreElements turns false.
						while (index < t.length
								&& (entry = t[index++]) == null)
							;
					}
					return et.value;
				}
			}

			public int index;
			public int expectedModCount;
			public IntHashTable.Entry entry;
			private final IntHashTable owner;

			{
				owner = IntHashTable.this;

				expectedModCount = modCount;
				// When the table is empty, entry stays null and the enumeration is immediately
				// exhausted.
				if (count > 0) {
					Entry t[] = table;
					while (index < t.length && (entry = t[index++]) == null)
						;
				}
			}
		};
	}
}
