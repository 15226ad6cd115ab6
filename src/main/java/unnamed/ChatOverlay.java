/*
 * Shows recent chat lines stacked upward from the bottom of the screen, and drops each line on the
 * first draw after it is five seconds old. addMessage prepends a channel prefix, wraps the text to
 * the overlay width and stores each wrapped line together with its own creation time in two
 * parallel lists. drawContent removes expired lines from the front of those lists, then draws the
 * rest, painting the prefix in its channel colour on lines that begin with it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ChatOverlay extends Component {

    private long messageLifetimeMs;
    /**
     * messages and timestamps are parallel: entry i of timestamps is the Long creation time of
     * line i, so every add and removeAt must touch both lists.
     */
    private TextLines messages;
    private TextLines timestamps;
    private int lineHeight;
    private int prefixIndex;
    private String[] channelPrefixes;
    private int[] channelColors;
    private int prefixWidth;

    public ChatOverlay() {
        this.messageLifetimeMs = 5000L;
        this.channelPrefixes = new String[]{
            "\u3010\u7cfb\u7edf\u3011: ",
            "\u3010\u79c1\u804a\u3011: ",
            "\u3010\u573a\u666f\u3011: ",
            "\u3010\u4e16\u754c\u3011: "
        };
        this.channelColors = new int[]{16711680, 16776960, 65280, 255};
        this.messages = new TextLines();
        this.timestamps = new TextLines();
        this.lineHeight = Gfx.fontHeight + 2;
        this.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The overlay's y is one line above the bottom edge, and drawContent draws lines upward
        // from there.
        this.setPosition(0, GameCanvas.screenHeight - this.lineHeight);
        this.prefixWidth = Gfx.font.stringWidth(this.channelPrefixes[0]);
    }

    public final void addMessage(String message) {
        this.prefixIndex = 0;
        String fullMsg = new StringBuffer().append(this.channelPrefixes[0]).append(message).toString();
        // Only the first wrapped line begins with the prefix, so continuation lines are later
        // drawn as plain text.
        TextLines lines = Gfx.wrapText(fullMsg, this.width - 4);
        int lineCount = lines.size;
        int lineIdx = 0;
        while (lineIdx < lineCount) {
            this.messages.add(lines.get(lineIdx));
            this.timestamps.add(new Long(System.currentTimeMillis()));
            lineIdx++;
        }
    }

    public final void clear() {
        this.messages.clear();
        this.timestamps.clear();
    }

    public final boolean onPointer(int pointerX, int pointerY) {
        return false;
    }

    public final void handleKey(int keyCode) {
    }

    public final boolean hasMessages() {
        if (this.messages.size > 0) {
            return true;
        }
        return false;
    }

    public final void drawContent(Graphics g) {
        int total = this.messages.size;
        int idx = 0;
        boolean removingExpired = true;
        while (idx < total) {
            if (removingExpired) {
                // Lines are stored in time order, so once a line is still within its lifetime,
                // every later line is too and the check stops. continue skips idx++ because
                // removeAt shifts the next line into idx.
                if (System.currentTimeMillis() - (Long) this.timestamps.get(idx) >= this.messageLifetimeMs) {
                    this.messages.removeAt(idx);
                    this.timestamps.removeAt(idx);
                    total--;
                    continue;
                }
                removingExpired = false;
            }
            String msg = (String) this.messages.get(idx);
            int msgX = this.x + 1;
            int msgY = this.y - this.lineHeight * (total - idx);
            if (msg.charAt(0) == '\u3010') {
                // Every prefix is six characters long, so this cuts it off; the prefix is then
                // redrawn in its channel colour and the text is shifted right by prefixWidth.
                msg = msg.substring(6);
                Gfx.drawOutlinedText(this.channelPrefixes[this.prefixIndex], msgX, msgY, -1, this.channelColors[this.prefixIndex], Graphics.TOP | Graphics.LEFT, g);
                msgX += this.prefixWidth;
            }
            Gfx.drawText(msg, msgX, msgY, -1, g);
            idx++;
        }
    }
}
