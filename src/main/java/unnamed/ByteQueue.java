package unnamed;

/**
 * A first-in first-out queue of bytes that grows as needed.
 */
public class ByteQueue {

	private byte[] data = new byte[16];

	private int head;

	private int size;

	public void enqueue(byte value) {
		if (this.size == this.data.length) {
			// The queue doubles when full. The modulo uses the old length, which equals size here,
			// to lay the ring out in order from index 0.
			byte[] grown = new byte[this.size << 1];
			for (int i = 0; i < this.size; i++) {
				grown[i] = this.data[(this.head + i) % this.size];
			}
			this.data = grown;
			this.head = 0;
		}
		this.data[(this.head + this.size++) % this.data.length] = value;
	}

	/**
	 * The queue must not be empty.
	 */
	public byte dequeue() {
		byte value = this.data[this.head];
		this.head = (this.head + 1) % this.data.length;
		this.size--;
		return value;
	}

	public boolean isEmpty() {
		return this.size == 0;
	}
}
