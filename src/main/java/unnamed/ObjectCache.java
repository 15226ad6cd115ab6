/*
 * A hash map from objects to objects that chains colliding entries in linked lists hung off a
 * power-of-two bucket array. A key's hashCode is mixed, masked to a bucket, and the chain is
 * walked comparing the cached hash and then identity or equals. A null key is kept with hash 0 in
 * bucket 0. Adding entries past three quarters of the capacity doubles the table and relinks the
 * entries into the new buckets.
 */
package unnamed;

public class ObjectCache{

	/** 默认的初始容量 (必须是2的幂) */
	static final int DEFAULT_INITIAL_CAPACITY = 16;

	/** 由两个幂指定的最大可能容量 */
	static final int MAXIMUM_CAPACITY = 1 << 30;

	/** 表，根据需要调整大小。它的长度总是2的幂时非空。  */
	public transient Entry[] table;

	/** 此映射中包含的映射数。 */
	public transient int size;

	/** 下一个大小值的调整（容量*负载系数）。 */
	public int threshold;

	/** 结构修改次数 */
	public transient volatile int modCount;

	/** 创建一个空的对象缓存 */
	public ObjectCache(){
		// 12 is three quarters of the 16 initial buckets, the same ratio resize computes for later
		// capacities.
		threshold = 12;
		table = new Entry[DEFAULT_INITIAL_CAPACITY];
	}

	/** 应用于哈希码的干扰函数 */
	private static int hash(int h){
		// Folds high bits downward because indexFor keeps only the low bits; without this, keys
		// whose hash codes differ only in higher bits would share one bucket.
		h ^= (h >>> 20) ^ (h >>> 12);
		return h ^ (h >>> 7) ^ (h >>> 4);
	}

	/** 返回该哈希值  h 的长度为  length 的表中的一个索引 */
	private static int indexFor(int h, int length){
		// Masking works as a modulo only because the length is a power of two: hash 37 in a
		// 16-slot table gives 37 & 15 = 5.
		return h & (length - 1);
	}

	/**
	 * 返映射到指定键的值，否则为null。
	 * 返回值null不能保证此映射包含对指定键的映射;
	 * 它是否可以包含一个显式的映射  <tt>key</tt> 到 <tt>null</tt>
	 *  
	 * @see #put(Object, Object)
	 */
	public final Object get(Object key){
		if(key == null) return getForNullKey();
		int hash = hash(key.hashCode());
		for(Entry e = table[indexFor(hash, table.length)]; e != null; e = e.next){
			Object k;
			// A null result does not tell an absent key from a key mapped to null; contains
			// tells them apart.
			if(e.hash == hash && ((k = e.key) == key || key.equals(k))) return e.value;
		}
		return null;
	}

	private Object getForNullKey(){
		for(Entry e = table[0]; e != null; e = e.next){
			if(e.key == null) return e.value;
		}
		return null;
	}

	/**
	 * 如果此映射包含指定键的映射，则返回  <tt>true</tt>
	 * 
	 * @param key 要测试的 key 是否存在于映射中
	 * @return <tt>true</tt> 如果映射中包含指定的key的映射
	 */
	public final boolean contains(Object key){
		return getEntry(key) != null;
	}

	/** 返回此键的条目，如果没有这样的条目,则返回null */
	private Entry getEntry(Object key){
		// Null keys use hash 0, matching where putForNullKey stores them, so the lookup lands in
		// bucket 0.
		int hash = (key == null) ? 0 : hash(key.hashCode());
		for(Entry e = table[indexFor(hash, table.length)]; e != null; e = e.next){
			Object k;
			if(e.hash == hash && ((k = e.key) == key || (key != null && key.equals(k)))) return e;
		}
		return null;
	}

	/**
	 * 关联指定的值与映射中的指定键。如果映射已包含键的映射，则替换旧值。
	 * 
	 * @param key 指定引用同一指定位置的值
	 * @param value 值关联到指定的键
	 * @return 返回指定键曾前映射到的值,如果没有存在值,
	 *         或 <tt>null</tt> 如果此实现方式也支持 <tt>null</tt>
	 */
	public final Object put(Object key, Object value){
		if(key == null) return putForNullKey(value);
		int hash = hash(key.hashCode());
		int i = indexFor(hash, table.length);
		for(Entry e = table[i]; e != null; e = e.next){
			Object k;
			// An existing key keeps its entry and only the value is swapped, so size and modCount
			// stay unchanged.
			if(e.hash == hash && ((k = e.key) == key || key.equals(k))){
				Object oldValue = e.value;
				e.value = value;
				return oldValue;
			}
		}
		modCount++;
		addEntry(hash, key, value, i);
		return null;
	}

	/** 用于一个null键 */
	private Object putForNullKey(Object value){
		for(Entry e = table[0]; e != null; e = e.next){
			if(e.key == null){
				Object oldValue = e.value;
				e.value = value;
				return oldValue;
			}
		}
		modCount++;
		addEntry(0, null, value, 0);
		return null;
	}

	/** 将表重新调整为容量newCapacity。 */
	private void resize(int newCapacity){
		Entry[] oldTable = table;
		int oldCapacity = oldTable.length;
		// At the maximum capacity the threshold is raised so addEntry does not ask for another
		// resize.
		if(oldCapacity == MAXIMUM_CAPACITY){
			threshold = Integer.MAX_VALUE;
			return;
		}
		Entry[] newTable = new Entry[newCapacity];
		transfer(newTable);
		table = newTable;
		// Three quarters of the new capacity: doubling to 32 gives 16 + 8 = 24.
		threshold = (newCapacity >> 1) + (newCapacity >> 2);
	}

	/** 转移所有条目从当前表中获得新表中 */
	private void transfer(Entry[] newTable){
		Entry[] src = table;
		int newCapacity = newTable.length;
		for(int j = 0; j < src.length; j++){
			Entry e = src[j];
			if(e != null){
				src[j] = null;
				// Each entry is pushed onto the head of its new bucket using its cached hash, so
				// keys are not rehashed.
				do{
					Entry next = e.next;
					int i = indexFor(e.hash, newCapacity);
					e.next = newTable[i];
					newTable[i] = e;
					e = next;
				} while(e != null);
			}
		}
	}

	/** 从此映射中删除所有映射。*/
	public final void clear(){
		modCount++;
		Entry[] tab = table;
		for(int i = 0; i < tab.length; i++)
			tab[i] = null;
		size = 0;
	}

	/** 将指定的映射添加到表的指定哈希码为bucketIndex目录下  */
	private void addEntry(int hash, Object key, Object value, int bucketIndex){
		Entry e = table[bucketIndex];
		table[bucketIndex] = new Entry(key, value, e, hash);
		// The test uses size before the increment: with threshold 12, the 13th new key is linked
		// first, then the table doubles to 32 buckets and carries it along.
		if(size++ >= threshold) resize(2 * table.length);
	}

	static class Entry{
		/** 键值 */
		public final Object key;

		/** 值 */
		public Object value;

		/** 直接指针 */
		public Entry next;

		public final int hash;

		/** 创建新映射 */
		Entry(Object k, Object v, Entry n, int h){
			value = v;
			next = n;
			key = k;
			hash = h;
		}

		/**
		 * Two entries are equal when both key and value match by identity or equals; the cached
		 * hash and next link play no part.
		 */
		public final boolean equals(Object o){
			if(!(o instanceof Entry)) return false;
			Entry e = (Entry)o;
			Object k1 = key;
			Object k2 = e.key;
			if(k1 == k2 || (k1 != null && k1.equals(k2))){
				Object v1 = value;
				Object v2 = e.value;
				if(v1 == v2 || (v1 != null && v1.equals(v2))) return true;
			}
			return false;
		}

		public final int hashCode(){
			return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
		}

		public final String toString(){
			return key + "=" + value;
		}

	}
}
