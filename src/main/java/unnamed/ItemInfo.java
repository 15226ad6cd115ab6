package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A number floating up from an actor: its text, the digit strip and glyph size it is drawn with,
 * and how far it has risen so far (quantity, in pixels).
 */
public class ItemInfo {

	public String name;

	public Image icon;

	/**
	 * Glyph size of one digit in the strip, in pixels.
	 */
	public int width;

	public int height;

	public int quantity;
}
