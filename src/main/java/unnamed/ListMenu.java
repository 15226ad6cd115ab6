/*
 * Scrollable list panel with optional wrapped header lines, per-item icons, values and disabled
 * flags. Its key and tap handlers move the selection and a scroll window. drawContent paints the
 * header plates, the visible rows, a bouncing marquee for a selected item too wide for its column,
 * and a scrollbar. It also records each row's top, which onPointer needs, so taps do nothing until
 * the list has been drawn once. show and showWithHelp push the list and poll the canvas key state
 * in a blocking loop until a select or cancel key ends it, returning the index, the value or -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListMenu extends Component {
    /**
     * Header text already wrapped to the list width. Each line takes one row slot above the items.
     */
    private String[] textLines;

    private String[] items;
    private Image[] icons;

    /**
     * Returned by getSelectedValue in place of the index, and looked up by the same position as
     * the item.
     */
    private int[] values;
    /**
     * When set, it holds one flag per item. A disabled item is still selectable and drawn, but in
     * another colour, and it reports -1.
     */
    public boolean[] disabled;

    /**
     * Row slots including the header lines, so only visibleCount minus the header line count item
     * rows show at once.
     */
    private int visibleCount;
    private int selected;
    /**
     * Index of the first item shown.
     */
    private int scrollTop;
    private int rowHeight = 18;
    /**
     * Horizontal shift of item text past the icon column. It is taken from the first icon's width,
     * so all icons are expected to be equally wide.
     */
    private int iconOffset;

    private boolean centered;
    /**
     * Pixel shift of the selected item's text while it scrolls. It moves 2 pixels per draw and
     * reverses past its limits.
     */
    private int marqueeOffset;

    private boolean marqueeReverse = true;

    public boolean animateFrame = true;
    /**
     * Top y of each drawn item row, filled by drawContent and read by onPointer. It stays null
     * until the first draw.
     */
    private int[] rowTops;

    public boolean drawStaticFrame;

    /**
     * Width and rows, centred on screen. setSize must run before setData, because the
     * header is wrapped to the width it sets. With rowHeight 18 and borderHeight 6, 5 rows give a
     * height of 5*18 + 12 + 2 = 104.
     */
    public ListMenu(int width, int rows, String header, String[] itemList, int[] values) {
        // Shrinks the height when the items and header lines need fewer slots than asked for. With
        // 5 rows, 2 items and 1 header line, the height becomes 3*18 + 12 + 2 = 68, and the list
        // is centred again vertically while visibleCount stays 5.
        this.visibleCount = rows;
        setSize(width, (rows * this.rowHeight) + (Component.borderHeight << 1) + 2);
        setPosition((GameCanvas.getScreenWidth() - this.width) >> 1, (GameCanvas.getScreenHeight() - this.height) >> 1);
        setData(header, itemList, null, values);
        if (itemList.length + this.textLines.length < rows) {
            int length = itemList.length + this.textLines.length;
            setSize(this.width, (length * this.rowHeight) + (Component.borderHeight << 1) + 2);
            setPosition(this.x, (GameCanvas.getScreenHeight() - this.height) >> 1);
        }
    }

    /**
     * Sets an explicit box. Rows grow to the icon height plus 2 when the first icon is taller than
     * 20 pixels, which has to happen before the visible row count is derived from the height.
     */
    public ListMenu(int x, int y, int width, int height, String[] itemList, Image[] icons, int[] values) {
        setSize(width, height);
        setPosition(x, y);
        if (icons != null && icons.length > 0 && 20 < icons[0].getHeight()) {
            this.rowHeight = icons[0].getHeight() + 2;
        }
        setData(null, itemList, icons, values);
        // Rows are counted at rowHeight less its 2-pixel gap: 16 pixels, or the icon height when
        // icons stretched the rows. A height of 100 with borderHeight 6 gives (100 - 12 - 2) / 16 = 5.
        this.visibleCount = ((height - (Component.borderHeight << 1)) - 2) / (this.rowHeight - 2);
        this.visibleCount -= this.textLines.length;
    }

    /**
     * Wraps the header to the width less the border and 2 pixels, and a null header gives no
     * header lines. Arrays are stored as passed, not copied.
     */
    private void setData(String header, String[] itemList, Image[] icons, int[] values) {
        if (header != null) {
            TextLines wrapText = Gfx.wrapText(header, this.width - Component.borderWidth - 2);
            this.textLines = new String[wrapText.size];
            wrapText.copyTo(this.textLines);
        } else {
            this.textLines = new String[0];
        }
        this.items = itemList;
        this.icons = icons;
        this.values = values;
        if (icons != null) {
            this.iconOffset = icons[0].getWidth() + 1 + 1;
        } else {
            this.iconOffset = 0;
        }
    }

    /**
     * Ignores a key that isRepeat flags. Key 1 moves the selection back and key 2 moves it
     * forward, both wrapping around, and each move restarts the marquee at 0, heading left.
     */
    public final void handleKey(int i) {
        if (!isRepeat(i)) {
            if (i == 1) {
                this.selected--;
                if (this.selected < 0) {
                    // Wrapping to the last item scrolls so that it sits on the last slot. With 10
                    // items, 1 header line and 5 slots, scrollTop becomes 11 - 5 = 6, which shows
                    // items 6 to 9.
                    this.selected = this.items.length - 1;
                    if (this.visibleCount < this.items.length + this.textLines.length) {
                        this.scrollTop = (this.items.length + this.textLines.length) - this.visibleCount;
                    }
                } else if (this.scrollTop > this.selected) {
                    this.scrollTop--;
                }
                this.marqueeOffset = 0;
                this.marqueeReverse = true;
            } else if (i == 2) {
                this.selected++;
                if (this.selected >= this.items.length) {
                    this.selected = 0;
                    this.scrollTop = 0;
                } else if (this.selected >= (this.scrollTop + this.visibleCount) - this.textLines.length) {
                    this.scrollTop++;
                }
                this.marqueeOffset = 0;
                this.marqueeReverse = true;
            }
        }
    }

    /**
     * Scrolls only forward and only for an index below the visible rows, which then ends up on the
     * last one. It never lowers scrollTop, and header lines are not counted.
     */
    private void select(int index) {
        this.selected = index;
        if (this.selected >= this.scrollTop + this.visibleCount) {
            this.scrollTop = (index - this.visibleCount) + 1;
        }
    }

    /**
     * A disabled item reports -1, the same result show gives for a cancel. When disabled is
     * set, it needs an entry per item.
     */
    public final int getSelected() {
        if (this.disabled != null && this.disabled[this.selected]) {
            return -1;
        }
        return this.selected;
    }

    /**
     * Returns -1 when there are no values or the item is disabled. Otherwise it returns the value
     * at the selected position, so values needs an entry per item.
     */
    public final int getSelectedValue() {
        if (this.values == null || this.values.length <= 0) {
            return -1;
        }
        if (this.disabled != null && this.disabled[this.selected]) {
            return -1;
        }
        return this.values[this.selected];
    }

    /**
     * An index outside the list is ignored.
     */
    public final void setItem(String s, int index) {
        if (index >= 0 && index < this.items.length) {
            this.items[index] = s;
        }
    }

    public final int getItemCount() {
        return this.items.length;
    }

    /**
     * Returns true only when the tap hits the row already selected. A tap on another row selects
     * it and returns false, so a second tap on that row confirms. Taps on the 1-pixel gaps between
     * rows, or outside the list's width, do nothing.
     */
    public final boolean onPointer(int tapX, int tapY) {
        if (this.rowTops == null) {
            return false;
        }
        if (tapX < this.x || tapX > this.x + this.width) {
            return false;
        }
        // Only the rows that hold an item are hit-tested: header lines and a short list leave the
        // last slots unfilled.
        for (int idx = 0; idx < this.rowTops.length - this.textLines.length && idx + this.scrollTop < this.items.length; idx++) {
            int top = this.rowTops[idx];
            int bottom = top + this.rowHeight;
            if (tapY >= top && tapY < bottom) {
                if (this.selected == idx + this.scrollTop) {
                    select(idx + this.scrollTop);
                    return true;
                }
                select(idx + this.scrollTop);
                return false;
            }
        }
        return false;
    }

    public final void drawContent(Graphics g) {
        // While the opening animation runs, only the frame is drawn, and the rows first appear on
        // the call where drawOpening returns true.
        if (this.animateFrame) {
            if (!drawOpening(g)) {
                return;
            }
        } else if (this.drawStaticFrame) {
            Component.drawFrame(this.x, this.y, this.width, this.height, g);
        }
        // The content area sits 6 pixels in from the left and 5 from the top. When a scrollbar is
        // needed, the text column loses 3 pixels for it, plus the icon width and 2 more when there
        // are icons.
        int drawX = this.x + 6;
        int drawY = this.y + 5;
        int contentWidth = this.width - 10;
        int contentHeight = this.height - 8;
        boolean needsScroll = (this.items.length + this.textLines.length) > this.visibleCount;
        int sbX = drawX + contentWidth + -1;
        int sbY = drawY + (this.textLines.length * this.rowHeight);
        int sbHeight = contentHeight - (this.textLines.length * this.rowHeight);
        int textWidth = needsScroll ? contentWidth - 3 : contentWidth;
        if (this.icons != null) {
            textWidth -= this.icons[0].getWidth() + 2;
        }
        // Each header line is drawn as a centred rounded plate 28 pixels wider than its text, and
        // each line advances by rowHeight.
        if (this.textLines.length > 0) {
            int centerX = this.x + (this.width >> 1);
            int lineIdx = 0;
            while (lineIdx < this.textLines.length) {
                int boxWidth = Gfx.font.stringWidth(this.textLines[lineIdx]) + 28;
                int boxHeight = Gfx.font.getHeight() - 2;
                g.setColor(8469761);
                g.drawRoundRect((centerX - (boxWidth >> 1)) - 1, drawY + 1, boxWidth, boxHeight, 3, 3);
                g.setColor(14448660);
                g.fillRoundRect(centerX - (boxWidth >> 1), drawY + 2, boxWidth, boxHeight, 3, 3);
                g.setColor(-1);
                g.drawString(this.textLines[lineIdx], centerX, drawY, Graphics.TOP | Graphics.HCENTER);
                lineIdx++;
                drawY += this.rowHeight;
            }
        }
        // Allocated once with visibleCount slots, enough for every item row the loop below can
        // draw.
        if (this.rowTops == null) {
            this.rowTops = new int[this.visibleCount];
        }
        int itemIdx = this.scrollTop;
        // Draws rows from scrollTop until the item slots left under the header are full or the
        // items run out.
        while (itemIdx < (this.scrollTop + this.visibleCount) - this.textLines.length && itemIdx < this.items.length) {
            this.rowTops[itemIdx - this.scrollTop] = drawY;
            if (itemIdx == this.selected) {
                int totalWidth = textWidth;
                if (this.icons != null) {
                    totalWidth += this.icons[itemIdx].getWidth() + 2;
                }
                int pad = 0;
                // Fonts taller than 20 pixels push the highlight down by 2 and widen it by 3 more.
                if (Gfx.fontHeight > 20) {
                    pad = 2;
                }
                // The selected row is clipped only to the whole list, so marquee text may run past
                // the text column.
                g.setClip(this.x, this.y, this.width, this.height);
                g.setColor(14773778);
                g.fillRoundRect(drawX - 2, drawY + 1 + pad, totalWidth + 1 + (pad > 0 ? 3 : 0), 16, 3, 3);
                if (this.icons != null) {
                    g.drawImage(this.icons[itemIdx], drawX, drawY + (this.icons[itemIdx].getHeight() >> 1), Graphics.VCENTER | Graphics.LEFT);
                }
                g.setColor(3082754);
                int overflow = Gfx.font.stringWidth(this.items[itemIdx]) - textWidth;
                // The marquee bounces between +10 and -overflow - 10. For an overflow of 30, the
                // offset falls by 2 per draw to -42, then rises to 12, then falls again.
                if (overflow > 0) {
                    if (this.marqueeReverse) {
                        this.marqueeOffset -= 2;
                    } else {
                        this.marqueeOffset += 2;
                    }
                    if (this.marqueeOffset > 10 || this.marqueeOffset < -overflow - 10) {
                        this.marqueeReverse = !this.marqueeReverse;
                    }
                }
                if (this.disabled == null || !this.disabled[itemIdx]) {
                    g.setColor(3082754);
                } else {
                    g.setColor(3421236);
                }
                if (this.centered) {
                    g.drawString(this.items[itemIdx], drawX + this.iconOffset + this.marqueeOffset + (textWidth >> 1), drawY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(this.items[itemIdx], drawX + this.iconOffset + this.marqueeOffset, drawY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                if (this.icons != null) {
                    g.setClip(drawX, drawY, this.icons[itemIdx].getWidth(), this.icons[itemIdx].getHeight());
                    g.drawImage(this.icons[itemIdx], drawX, drawY + (this.icons[itemIdx].getHeight() >> 1), Graphics.VCENTER | Graphics.LEFT);
                }
                // Unselected rows are clipped to the text column, so long names are cut off there.
                g.setClip(drawX + this.iconOffset, drawY, textWidth, this.rowHeight);
                if (this.disabled == null || !this.disabled[itemIdx]) {
                    g.setColor(3082754);
                    if (this.centered) {
                        g.drawString(this.items[itemIdx], drawX + this.iconOffset + (textWidth >> 1), drawY, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawString(this.items[itemIdx], drawX + this.iconOffset, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    g.setColor(10066329);
                    if (this.centered) {
                        g.drawString(this.items[itemIdx], drawX + this.iconOffset + (textWidth >> 1), drawY, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawString(this.items[itemIdx], drawX + this.iconOffset, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // Item rows are 1 pixel further apart than header lines.
            drawY += this.rowHeight + 1;
            itemIdx++;
        }
        g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        // The thumb is 1/items of the bar height. The division remainder is added to its height so
        // that the last item's thumb reaches the bottom: with a 90-pixel track and 7 items, the
        // thumb is 12 + 6 = 18 pixels.
        if (needsScroll) {
            int thumbH = (sbHeight - 2) / this.items.length;
            int remainder = (sbHeight - 2) % this.items.length;
            g.setColor(0);
            g.fillRoundRect(sbX, sbY, 4, sbHeight, 2, 2);
            g.setColor(14930355);
            g.fillRect(sbX + 1, sbY + 1 + (this.selected * thumbH), 2, thumbH + remainder);
        }
    }

    /**
     * Blocks the calling thread and polls the canvas key state about every 33 ms. Keys 16 or 32
     * exit with the value when z is true and with the index otherwise, while key 64 exits with -1.
     * Either exit works only when its soft key is not -1. Keys reach handleKey directly, not
     * through dispatchKey, and the list is popped before returning.
     */
    public static int show(boolean z, ListMenu listMenu, GameCanvas gameCanvas) {
        gameCanvas.pushComponent(listMenu);
        byte b2 = listMenu.selectKey;
        byte b3 = listMenu.cancelKey;
        // Draws the scene once under the menu, before the loop.
        gameCanvas.scene.draw(gameCanvas.bufferGraphics);
        while (true) {
            int i3 = gameCanvas.keyState;
            if (b2 != -1 && (i3 == 16 || i3 == 32)) {
                gameCanvas.popComponent();
                if (z) {
                    return listMenu.getSelectedValue();
                }
                return listMenu.getSelected();
            }
            if (b3 != -1 && i3 == 64) {
                gameCanvas.popComponent();
                return -1;
            }
            listMenu.handleKey(i3);
            gameCanvas.flushGraphics();
            try {
                Thread.sleep(33L);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Like show, with a text box showing the strArr entry for the current selection, so strArr
     * needs one entry per item. The list is shown after the box so it sits on top, which is why
     * both exits close two dialogs.
     */
    public static int showWithHelp(boolean z, ListMenu listMenu, String[] strArr, boolean z2, GameCanvas gameCanvas) {
        // The help box is placed with its top list height plus 2 pixels above the bottom of the
        // screen.
        DialogBox dialogBox = new DialogBox(gameCanvas);
        int selected = listMenu.selected;
        dialogBox.layoutText(strArr[selected], 4);
        dialogBox.useBorder = false;
        dialogBox.setPosition(0, GameCanvas.screenHeight - listMenu.height - 2);
        dialogBox.markDirty();
        gameCanvas.pushComponent(dialogBox);
        // With z2 set, the scene is drawn and shown once before the list appears.
        if (z2) {
            gameCanvas.scene.draw(gameCanvas.bufferGraphics);
            gameCanvas.flushGraphics();
        }
        gameCanvas.pushComponent(listMenu);
        byte b = listMenu.selectKey;
        byte b2 = listMenu.cancelKey;
        while (true) {
            int keyState = gameCanvas.keyState;
            if (b != -1 && (keyState == 16 || keyState == 32)) {
                gameCanvas.popComponent();
                gameCanvas.popComponent();
                return z ? listMenu.getSelectedValue() : listMenu.getSelected();
            } else if (b2 != -1 && keyState == 64) {
                gameCanvas.popComponent();
                gameCanvas.popComponent();
                return -1;
            } else {
                listMenu.handleKey(keyState);
                int selected2 = listMenu.selected;
                // The help text is laid out again only when the selection has changed since the
                // last pass, which the local selected tracks.
                if (selected2 != selected) {
                    dialogBox.layoutText(strArr[selected2], 4);
                    dialogBox.markDirty();
                    selected = selected2;
                }
                gameCanvas.flushGraphics();
                try {
                    Thread.sleep(33);
                } catch (Exception e) {
                }
            }
        }
    }
}
