package unnamed;

/**
 * One SMS offer shown by SmsOrderForm: its id, its price in messages, and the title and text of
 * the form.
 */
public class Promotion {

	public byte id;

	/**
	 * A byte, so at most 127 messages.
	 */
	public byte price;

	public String title;

	public String content;

	public Promotion(byte id, byte price, String title, String content) {
		this.id = id;
		this.price = price;
		this.title = title;
		this.content = content;
	}
}
