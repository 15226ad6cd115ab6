/*
 * add writes each value into its slot of the backing array and grows the array by half when that
 * slot's block lies past the end. get reads the slot back, sign-extended to byte or short width.
 * size counts stored values, not ints.
 */
package unnamed;

// growable list that packs values of 1, 2 or 4 bytes into an int array
public class PackedIntList {
    /**
     * Any width other than 1 or 2 stores one full int per value.
     */
    private int width;
    public int size;
    private int[] data;

    public PackedIntList() {
        this((byte)4);
    }

    public PackedIntList(byte width) {
        this.width = width;
        this.data = new int[8];
    }

    public final void add(int value) {
        int block;
        if (this.width == 1) {
            block = this.size >> 2;
            int sub = this.size - (block << 2);
            if (block >= this.data.length) {
                this.grow();
            }
            // OR works because every block starts at zero. For example, with size 5 the block is 1
            // and the sub-slot is 1, so the value lands in bits 8–15.
            this.data[block] |= (value & 255) << (sub << 3);
            ++this.size;
        } else if (this.width == 2) {
            block = this.size >> 1;
            int sub = this.size - (block << 1);
            if (block >= this.data.length) {
                this.grow();
            }
            this.data[block] |= (value & 0xFFFF) << (sub << 4);
            ++this.size;
        } else {
            if (this.size >= this.data.length) {
                this.grow();
            }
            this.data[this.size++] = value;
        }
    }

    public final int get(int index) {
        int block;
        if (this.width == 1) {
            block = index >> 2;
            // Index 5 shifts block 1 right by 8, and the byte cast keeps bits 8–15 as a signed
            // value, so a stored 200 reads back as -56.
            return (byte)(this.data[block] >> (index - (block << 2) << 3));
        }
        if (this.width == 2) {
            block = index >> 1;
            return (short)(this.data[block] >> (index - (block << 1) << 4));
        }
        return this.data[index];
    }

    private void grow() {
        int[] old = this.data;
        // Lengths go 8, 12, 18, 27 and so on.
        this.data = new int[old.length + (old.length >> 1)];
        System.arraycopy(old, 0, this.data, 0, old.length);
    }
}
