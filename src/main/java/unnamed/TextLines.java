package unnamed;

/**
 * Ordered, growable list of objects.
 */
public class TextLines {
    public int size;
    private Object[] items = new Object[8];

    public final void add(Object item) {
        if (this.size == this.items.length) {
            // Capacity doubles when full, 8 then 16 then 32, so n adds copy the array about
            // log2(n/8) times.
            Object[] grown = new Object[this.size << 1];
            System.arraycopy(this.items, 0, grown, 0, this.size);
            this.items = grown;
        }
        this.items[this.size++] = item;
    }

    public final Object get(int index) {
        return this.items[index];
    }

    public final void clear() {
        // Slots are nulled rather than only resetting size, so cleared items are not kept
        // reachable; capacity stays.
        for (int i = 0; i < this.size; i++) {
            this.items[i] = null;
        }
        this.size = 0;
    }

    /** Later entries move down by one. */
    public final void removeAt(int index) {
        // Needs 0 <= index < size; the freed last slot is nulled afterwards.
        this.size--;
        System.arraycopy(this.items, index + 1, this.items, index, this.size - index);
        this.items[this.size] = null;
    }

    /** Copies the entries into the start of target, which needs at least size slots. */
    public final void copyTo(Object[] target) {
        System.arraycopy(this.items, 0, target, 0, this.size);
    }

    public final boolean isEmpty() {
        return this.size == 0;
    }
}
