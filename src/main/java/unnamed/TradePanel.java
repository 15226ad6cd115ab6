/*
 * A buy and sell panel with two lists of items. handleKey moves a cursor through a four-row window
 * of the current list or toggles between the two tabs, and loadDetails wraps the selected item's
 * description for the detail area. confirmTrade opens a quantity menu and moves money, kept in
 * itemCounts[0], and item counts in GameScreen. It keeps items[1] in step: addItem adds each
 * purchase, and removeItem drops an entry whose count reaches zero. drawContent draws the header,
 * the money, the visible rows with counts and prices, and a description that scrolls in a loop
 * when it has more than three lines.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TradePanel extends Component implements CellPainter {
    private GameScreen state;
    private GameCanvas canvas;
    // [0] = goods for sale, [1] = goods the player owns
    public ItemData[][] items = new ItemData[2][];
    private String[] details;
    private int tab;
    /**
     * Index into the current list. scroll is the first visible row, and the key handling keeps
     * scroll ≤ cursor < scroll + visibleRows.
     */
    private int cursor;
    private int scroll;
    private int visibleRows = 4;
    private boolean hasDetails;
    /**
     * Pixel offset of the looping description; it only ever goes negative.
     */
    private int detailScroll;
    /**
     * Toggles each frame so the description moves one pixel every second frame.
     */
    private boolean flip;
    private Cursor header;

    /**
     * Fills the whole screen.
     */
    public TradePanel(GameScreen parent, GameCanvas gameCanvas) {
        this.state = parent;
        this.canvas = gameCanvas;
        setSize(parent.screenWidth, parent.screenHeight);
        header = new Cursor(31, this);
    }

    /**
     * If the current list is null, details are left as they were, so callers that change tab clear
     * details first.
     */
    public final void loadDetails() {
        this.hasDetails = false;
        this.detailScroll = 0;
        if (this.items[this.tab] != null) {
            final ItemData itemData;
            if ((itemData = this.items[this.tab][this.cursor]) != null) {
                final TextLines wrapped = Gfx.wrapText(itemData.description, 160);
                this.details = new String[wrapped.size];
                wrapped.copyTo(this.details);
                // more than three lines do not fit and get scrolled
                if (this.details.length > 3) {
                    this.hasDetails = true;
                }
                return;
            }
            this.details = null;
        }
    }

    /**
     * Skips an item whose id is already listed. Otherwise it copies the list into an array one
     * longer with the item at the end, or starts a one-element list when there is none.
     */
    private void addItem(final ItemData itemData) {
        if (this.items[1] != null) {
            for (int i = 0; i < this.items[1].length; ++i) {
                if (this.items[1][i].id == itemData.id) {
                    return;
                }
            }
            final ItemData[] array = this.items[1];
            this.items[1] = new ItemData[array.length + 1];
            System.arraycopy(array, 0, this.items[1], 0, array.length);
            this.items[1][array.length] = itemData;
            return;
        }
        this.items[1] = new ItemData[] { itemData };
    }

    // drops the first owned item whose count has reached zero
    private void removeItem() {
        int i;
        // Stops at the first entry whose count is zero. If no entry has reached zero, i equals the
        // length and nothing changes.
        for (i = 0; i < this.items[1].length && this.state.itemCounts[this.items[1][i].id] != 0; ++i) {}
        if (i != this.items[1].length) {
            if (this.items[1].length == 1) {
                this.items[1] = null;
                this.cursor = 0;
                this.details = null;
                return;
            }
            // Shifts later entries down over the removed one, then copies all but the last slot
            // into a shorter array. Cursor and scroll go back to 0 because the removed row may
            // have been at or above the cursor.
            while (i < this.items[1].length - 1) {
                this.items[1][i] = this.items[1][i + 1];
                ++i;
            }
            final ItemData[] array = this.items[1];
            this.items[1] = new ItemData[array.length - 1];
            System.arraycopy(array, 0, this.items[1], 0, this.items[1].length);
            this.cursor = 0;
            this.scroll = 0;
            this.details = null;
        }
    }

    public final void handleKey(final int n) {
        if (!isRepeat(n)) {
            // Moving up past the top visible row scrolls too; for example, scroll 2 and cursor 2
            // become 1 and 1. At cursor 0 nothing happens.
            if (n == 1) {
                if (this.items[this.tab] != null) {
                    if (this.scroll != 0) {
                        if (this.cursor != this.scroll) {
                            --this.cursor;
                        } else {
                            --this.cursor;
                            --this.scroll;
                        }
                        this.loadDetails();
                        return;
                    }
                    if (this.cursor != 0) {
                        --this.cursor;
                        this.loadDetails();
                        return;
                    }
                }
            } else if (n == 2) {
                if (this.items[this.tab] != null) {
                    // With four visible rows, moving from cursor 3 to 4 sets scroll to 1 and shows
                    // rows 1 to 4. The last item is the limit.
                    if (this.scroll == 0) {
                        if (this.cursor < this.items[this.tab].length - 1) {
                            ++this.cursor;
                            if (this.cursor >= this.visibleRows) {
                                ++this.scroll;
                            }
                            this.loadDetails();
                            return;
                        }
                    } else if (this.cursor < this.items[this.tab].length - 1) {
                        ++this.cursor;
                        if (this.cursor - this.scroll >= this.visibleRows) {
                            ++this.scroll;
                        }
                        this.loadDetails();
                        return;
                    }
                }
            } else if (n == 4 || n == 8) {
                // Only two tabs exist, so both keys toggle.
                this.tab = 1 - this.tab;
                this.cursor = 0;
                this.scroll = 0;
                // Cleared here because loadDetails leaves details alone when the new tab's list is
                // null.
                this.details = null;
                this.loadDetails();
            }
        }
    }

    public final void confirmTrade() {
        if (this.items[this.tab] == null) {
            return;
        }
        final ItemData itemData;
        if ((itemData = this.items[this.tab][this.cursor]) == null) {
            return;
        }
        if (this.tab == 0) {
            boolean[] buyDisabled;
            (buyDisabled = new boolean[3])[0] = (this.state.itemCounts[0] < itemData.price);
            buyDisabled[1] = (this.state.itemCounts[0] < itemData.price * 5);
            buyDisabled[2] = (this.state.itemCounts[0] < itemData.price * 10);
            final ListMenu list;
            (list = new ListMenu(this.width >> 1, 3, null, UiText.buyLabels, null)).disabled = buyDisabled;
            list.setSoftKeys((byte)0, (byte)1);
            final int value;
            int n;
            // Results 0, 1 and 2 mean 1, 5 and 10 items; any other result, such as a cancel, means
            // 0 and no trade.
            if ((value = ListMenu.show(false, list, this.canvas)) == 0) {
                n = 1;
            } else if (value == 1) {
                n = 5;
            } else if (value == 2) {
                n = 10;
            } else {
                n = 0;
            }
            final int n2;
            if ((n2 = n) > 0) {
                final GameScreen state = this.state;
                // Charges price times quantity, adds the items, and lists the item on the sell
                // tab.
                state.itemCounts[0] -= itemData.price * n2;
                this.state.addItems(itemData.id, n2);
                this.addItem(itemData);
            }
            this.loadDetails();
            return;
        }
        boolean[] sellDisabled;
        (sellDisabled = new boolean[4])[0] = (this.state.itemCounts[itemData.id] < 1);
        sellDisabled[1] = (this.state.itemCounts[itemData.id] < 5);
        sellDisabled[2] = (this.state.itemCounts[itemData.id] < 10);
        sellDisabled[3] = (this.state.itemCounts[itemData.id] < 1);
        final ListMenu list2;
        (list2 = new ListMenu(this.width >> 1, 4, null, UiText.sellLabels, null)).disabled = sellDisabled;
        list2.setSoftKeys((byte)0, (byte)1);
        final int value2;
        int n3;
        // option 3 sells the whole stack
        if ((value2 = ListMenu.show(false, list2, this.canvas)) == 3) {
            final GameScreen state2 = this.state;
            // Each unit sells for half the price, rounded down; with price 25 and a stack of 3,
            // that adds 12 × 3 = 36.
            state2.itemCounts[0] += itemData.price / 2 * this.state.itemCounts[itemData.id];
            this.state.itemCounts[itemData.id] = 0;
            this.removeItem();
        } else {
            if (value2 == 0) {
                n3 = 1;
            } else if (value2 == 1) {
                n3 = 5;
            } else if (value2 == 2) {
                n3 = 10;
            } else {
                n3 = 0;
            }
            final int n4;
            if ((n4 = n3) > 0) {
                final GameScreen state3 = this.state;
                // Deducts the units and pays half price each, then removeItem drops the entry if
                // its count is now zero.
                state3.itemCounts[itemData.id] -= n4;
                final GameScreen state4 = this.state;
                state4.itemCounts[0] += itemData.price / 2 * n4;
                this.removeItem();
            }
        }
        this.loadDetails();
    }

    public final boolean onPointer(final int n, final int n2) {
        return false;
    }

    public final void drawContent(final Graphics graphics) {
        // Fonts taller than 20 px shift text up by a fifth of their height; a 25 px font gives -5.
        int n = (n = graphics.getFont().getHeight()) > 20 ? -n / 5 : 0;
        this.header.draw(graphics);
        final int x = this.header.x;
        final int y = this.header.y;
        graphics.setColor((this.tab == 0) ? -1 : 0);
        graphics.drawString("买", x + 70, y + 28 + n + 4, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor((this.tab == 1) ? -1 : 0);
        graphics.drawString("卖", x + 102, y + 28 + n + 4, Graphics.TOP | Graphics.HCENTER);
        final int n2 = x + 32;
        final int n3 = y + 26;
        this.state.drawText(this.state.itemCounts[0] + "", n2 + 3, n3 + 162, 0);
        int n4 = n3 + (16 + (Component.borderHeight << 1) + n);
        if (this.items[this.tab] != null) {
            for (int i = 0; i < this.visibleRows; ++i) {
                if (i + this.scroll < this.items[this.tab].length) {
                    if (this.cursor == i + this.scroll) {
                        graphics.setColor(14930355);
                        graphics.fillRect(n2 - 22, n4 + 4, 150, 18);
                    }
                    graphics.setColor(3082754);
                    graphics.drawString(this.items[this.tab][i + this.scroll].name, n2, n4 + 4, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(this.state.itemCounts[this.items[this.tab][i + this.scroll].id] + "", n2 - 19, n4 + 4, Graphics.TOP | Graphics.LEFT);
                    // The buy tab shows the full price and the sell tab shows half, which matches
                    // what confirmTrade pays.
                    final int n5 = (this.tab == 0) ? this.items[this.tab][i + this.scroll].price : (this.items[this.tab][i + this.scroll].price >> 1);
                    graphics.drawString(n5 + "\u94b1", n2 + 124, n4 + 4, Graphics.TOP | Graphics.RIGHT);
                    n4 += 19;
                }
            }
        }
        final int n6 = this.header.x + 12;
        final int n7 = this.header.y + 130 + n;
        if (this.details != null) {
            int n8 = n7;
            if (this.hasDetails) {
                n8 = n7 + this.detailScroll;
                // Clips the looping description to a 46 px band.
                graphics.setClip(0, n7 + 6, GameCanvas.screenWidth, 46);
            }
            for (int j = 0; j < this.details.length; ++j) {
                graphics.setColor(3082754);
                graphics.drawString(this.details[j], n6, n8 + 6, Graphics.TOP | Graphics.LEFT);
                n8 += 16;
                System.out.println(new StringBuffer().append("detail[i]").append(this.details[j]).toString());
            }
            if (this.hasDetails) {
                // scroll every other frame and draw a second copy so the text wraps around
                if (this.flip) {
                    // When the end of the first copy has scrolled above the top, the offset
                    // restarts at -1. For example, four lines are 64 px, so it resets after
                    // passing -64.
                    if (n8 < n7) {
                        this.detailScroll = -1;
                    } else {
						this.detailScroll--;
                    }
                }
                this.flip = !this.flip;
                // A second copy is drawn right after the first, so new text follows as the first
                // scrolls out.
                for (int k = 0; k < this.details.length; ++k) {
                    graphics.setColor(3082754);
                    graphics.drawString(this.details[k], n6, n8 + 6, Graphics.TOP | Graphics.LEFT);
                    n8 += 16;
                }
                // Restores the full-screen clip for anything drawn later.
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
        }
    }

    /**
     * Required by CellPainter; it draws nothing.
     */
    public final void drawCell(final Graphics graphics, final int n, final int n2, final int n3) {
    }
}
