package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text box shown by DialogLoop, the pause screen, the list preview and the talk scenes. The text
 * is cut into segments at the colour markup "#r...#" (also g and b), each wrapped by WrappedText
 * so a segment goes on where the one before it ended. The box shows visibleLines lines at a time,
 * a page, and types the page one character per draw. frameStyle != 0 draws the talk frame, and an
 * optional portrait stands on the box's top edge, at the left for side 0, else at the right.
 */
public class DialogBox extends Component {
    private static final String COLOR_CODES = "rgb";
    private static final int[] COLORS = {0xC00000, 0x006000, 0x0000C0};
    private static final int TEXT_COLOR = 3082754;

    /** When false the box has a plain background, no sliding frame, and shows each page at once. */
    public boolean useBorder = true;

    private TextLines segments = new TextLines();
    private TextLines segmentColors = new TextLines();
    private int lineHeight = Gfx.fontHeight + 2;
    private int visibleLines;
    private int lineCount;
    private int page;
    private int typed;

    private Image portraitImage;
    private Sprite portraitSprite;
    private byte portraitSide;

    /** The box starts as wide as the screen. */
    public DialogBox(GameCanvas canvas) {
        this.width = GameCanvas.screenWidth;
    }

    /**
     * Wraps the text to the inner width and sets the height to hold lines lines, starting again
     * at the first page.
     */
    public final void layoutText(String text, int lines) {
        this.segments.clear();
        this.segmentColors.clear();
        // The inner width is the box width less the offset on both sides and 2 pixels.
        int inner = this.width - (getOffsetX() << 1) - 2;
        int color = TEXT_COLOR;
        int line = 0;
        int x = 0;
        int pos = 0;
        while (pos < text.length()) {
            int mark = text.indexOf('#', pos);
            String part = text.substring(pos, mark < 0 ? text.length() : mark);
            // A segment that starts with a line break after a partial line goes to the next line
            // here, since WrappedText only breaks before its second line.
            if (x > 0 && part.length() > 0 && part.charAt(0) == '\n') {
                part = part.substring(1);
                line++;
                x = 0;
            }
            if (part.length() > 0) {
                // A segment that continues a partial line starts at x, with only inner - x pixels
                // left on that line.
                WrappedText segment = new WrappedText(x, part, x == 0 ? 0 : inner - x, x, this.width);
                line = segment.assignIndices(line);
                // The width of the segment's last line is where the next segment starts.
                x = segment.width;
                this.segments.add(segment);
                this.segmentColors.add(new Integer(color));
            }
            if (mark < 0) {
                break;
            }
            // Markup rules. "#r", "#g" or "#b" opens a colour only while the default colour is in
            // use. Any other '#' returns to the default and drops just the '#'. For example
            // "a#rb#c" gives "a", a red "b", then "c".
            int code = mark + 1 < text.length() ? COLOR_CODES.indexOf(text.charAt(mark + 1)) : -1;
            if (color == TEXT_COLOR && code >= 0) {
                color = COLORS[code];
                pos = mark + 2;
            } else {
                color = TEXT_COLOR;
                pos = mark + 1;
            }
        }
        // With room left on the last line, line is still that line's index.
        this.lineCount = x > 0 ? line + 1 : line;
        this.visibleLines = lines;
        this.page = 0;
        this.typed = 0;
        // Example: with lineHeight 18 and 3 lines, the text area is 54 pixels, plus twice the
        // vertical offset and 4.
        setSize(this.width, lines * this.lineHeight + (getOffsetY() << 1) + 4);
    }

    public final void setPortrait(Image image, byte side) {
        this.portraitImage = image;
        this.portraitSide = side;
    }

    public final void setPortrait(Sprite sprite, byte side) {
        this.portraitSprite = sprite;
        this.portraitSide = side;
    }

    /** True once the last page is fully typed. */
    public final boolean isFinished() {
        // The last page is pageCount() - 1, so a single-page text finishes as soon as it is typed.
        return this.page >= pageCount() - 1 && isWaiting();
    }

    /** True while the current page is fully typed. */
    public final boolean isWaiting() {
        return this.typed >= pageChars();
    }

    /**
     * Keys 16, 32 and 2 show the rest of the page, or turn to the next page when it is already
     * shown; key 1 goes back a page. A held key acts again only after 300 ms.
     */
    public final void handleKey(int key) {
        if (isRepeat(key)) {
            return;
        }
        if (key == 16 || key == 32 || key == 2) {
            if (!isWaiting()) {
                this.typed = pageChars();
            } else if (this.page < pageCount() - 1) {
                this.page++;
                this.typed = 0;
            }
        } else if (key == 1 && this.page > 0) {
            this.page--;
            // Going back shows the earlier page fully typed, not typing again.
            this.typed = pageChars();
        }
    }

    /** Taps are left to the scene, which turns a tap in the middle into key 16. */
    public final boolean onPointer(int x, int y) {
        return false;
    }

    public final void drawContent(Graphics g) {
        if (this.useBorder) {
            // Nothing else is drawn while drawOpening returns false.
            if (!drawOpening(g)) {
                return;
            }
        } else {
            g.setColor(13536569);
            g.fillRect(this.x, this.y, this.width, this.height);
            g.setColor(8469761);
            g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
            // Without the border the whole page appears at once.
            this.typed = pageChars();
        }
        if (this.portraitImage != null) {
            if (this.portraitSide == 0) {
                g.drawImage(this.portraitImage, this.x + 2, this.y, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.drawImage(this.portraitImage, this.x + this.width - 2, this.y, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else if (this.portraitSprite != null) {
            // The sprite is offset by its own left or right extent, so its edge sits 2 pixels
            // inside the box. Its bottom rests on the box top.
            int anchorX = this.portraitSide == 0 ? this.x + 2 - this.portraitSprite.getLeft(0) : this.x + this.width - 2 - this.portraitSprite.getRight(0);
            this.portraitSprite.draw(anchorX, this.y - this.portraitSprite.getBottom(0), g);
        }
        int first = this.page * this.visibleLines;
        int left = this.x + getOffsetX() + 1;
        int top = this.y + getOffsetY() + 2;
        // The typed budget is spent through the page's lines in segment order, so typing runs
        // segment by segment.
        int budget = this.typed;
        for (int s = 0; s < this.segments.size; s++) {
            WrappedText segment = (WrappedText) this.segments.get(s);
            g.setColor(((Integer) this.segmentColors.get(s)).intValue());
            for (int i = 0; i < segment.lines.length; i++) {
                int line = segment.indices[i];
                // Lines of other pages are skipped and do not use up the budget.
                if (line < first || line >= first + this.visibleLines) {
                    continue;
                }
                String text = segment.lines[i];
                if (budget < text.length()) {
                    text = text.substring(0, budget);
                }
                budget -= text.length();
                // Only a segment's first line starts at the segment's x offset; its later lines
                // start at the left edge.
                g.drawString(text, left + (i == 0 ? segment.x : 0), top + (line - first) * this.lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (!isWaiting()) {
            // One character is added per draw, so typing speed follows the frame rate.
            this.typed++;
        } else if (this.page < pageCount() - 1) {
            // more pages follow
            int right = this.x + this.width - getOffsetX() - 4;
            int bottom = this.y + this.height - getOffsetY() - 2;
            g.setColor(TEXT_COLOR);
            g.fillTriangle(right - 8, bottom - 5, right, bottom - 5, right - 4, bottom);
        }
    }

    private int pageCount() {
        // Rounds up. For example 7 lines with 3 visible gives 3 pages, and an empty text still has
        // 1 page.
        return this.lineCount > this.visibleLines ? (this.lineCount + this.visibleLines - 1) / this.visibleLines : 1;
    }

    /** Characters on the current page. */
    private int pageChars() {
        int first = this.page * this.visibleLines;
        int count = 0;
        for (int s = 0; s < this.segments.size; s++) {
            WrappedText segment = (WrappedText) this.segments.get(s);
            for (int i = 0; i < segment.lines.length; i++) {
                // This must count exactly the lines drawContent shows. Otherwise typing would stop
                // short or never finish.
                if (segment.indices[i] >= first && segment.indices[i] < first + this.visibleLines) {
                    count += segment.lines[i].length();
                }
            }
        }
        return count;
    }
}
