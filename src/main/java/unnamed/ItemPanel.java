/*
 * Shows the inventory as three category slots above a list, with the selected item's description
 * below. setCategory rebuilds the ListMenu from the game state's filtered items when the slot
 * changes and after an item is used. loadDetails wraps the selected item's description into
 * detailLines. Left and right keys and taps in the top strip change the slot, while up and down
 * keys move the list and reload the description. drawContent paints the slots, the list and the
 * description, and loops the description upward when it is longer than three lines.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemPanel extends Component {
    private GameScreen state;
    private GameCanvas canvas;
    private Image[] itemIcons;
    private int selectedSlot;
    private ListMenu menu;
    private String[] detailLines;
    private int category;
    private Cursor scrollBar;
    private boolean hasDetails;
    private int scrollY;
    private boolean scrollFlag;

    public ItemPanel(GameScreen state, GameCanvas canvas, int x, int y) {
        this.itemIcons = Gfx.loadFrames("/items.png", 24, 24);
        this.state = state;
        this.canvas = canvas;
        this.setPosition(x, y);
        this.itemIcons[0].getHeight();
        // category still holds its default of 0 here, so the panel opens on the first slot.
        this.setCategory(this.category);
        this.scrollBar = new Cursor(15, null);
    }

    /**
     * Category 0 takes filter type 0 and category 2 takes type 7. Any other value nests six
     * filterItems calls for types 1 to 6, each taking the previous result as its first argument.
     * With no items, menu becomes null and drawContent skips both the list and the description.
     */
    private void setCategory(int newCategory) {
        this.category = newCategory;
        TextLines items;
        if (newCategory == 0) {
            items = this.state.filterItems(null, (byte) 0);
        } else if (newCategory == 2) {
            items = this.state.filterItems(null, (byte) 7);
        } else {
            items = this.state.filterItems(this.state.filterItems(this.state.filterItems(this.state.filterItems(this.state.filterItems(this.state.filterItems(null, (byte) 1), (byte) 2), (byte) 3), (byte) 4), (byte) 5), (byte) 6);
        }

        if (items.size > 0) {
            String[] names = this.state.itemCountLabels(items);
            int[] ids = GameScreen.itemIds(items);
            this.menu = null;
            int left = (GameCanvas.screenWidth - 176) >> 1;
            int top = (GameCanvas.screenHeight - 220) >> 1;
            // In the centered 176x220 layout, the list sits at (10, 52) from the corner and
            // measures 159x88. Its selected value is an item id from ids, which loadDetails uses.
            this.menu = new ListMenu(10 + left, 52 + top, 159, 88, names, null, ids);
            this.menu.animateFrame = false;
            this.menu.drawStaticFrame = false;
            this.loadDetails(this.menu.getSelectedValue());
        } else {
            this.menu = null;
        }

    }

    /**
     * Taps are compared with fixed bounds. A y below 35 is the slot strip, and x below 32, 58 or
     * 85 picks slot 0, 1 or 2, so (40, 10) picks slot 1. Slot taps repaint, rebuild the list and
     * set suppressClick. Other taps reach the list only when they fall strictly inside its
     * vertical span.
     */
    public final boolean onPointer(int x, int y) {
        if (y < 35) {
            if (x < 32) {
                this.selectedSlot = 0;
                this.canvas.repaint();
                this.setCategory(this.selectedSlot);
            } else if (x < 58) {
                this.selectedSlot = 1;
                this.canvas.repaint();
                this.setCategory(this.selectedSlot);
            } else if (x < 85) {
                this.selectedSlot = 2;
                this.canvas.repaint();
                this.setCategory(this.selectedSlot);
            }

            this.canvas.suppressClick = true;
            return true;
        } else {
            return this.menu != null && y > this.menu.y && y < this.menu.y + this.menu.height ? this.menu.onPointer(x, y) : false;
        }
    }

    /**
     * The scroll position resets on every call. Looping is turned on only when the wrapped text
     * has more than three lines. An unknown id leaves detailLines null, and drawContent then draws
     * no text.
     */
    private void loadDetails(int itemId) {
        this.hasDetails = false;
        this.scrollY = 0;
        ItemData item = ItemData.getById(itemId);
        if (item != null) {
            // The description is wrapped at a width of 150.
            TextLines lines = Gfx.wrapText(item.description, 150);
            this.detailLines = null;
            this.detailLines = new String[lines.size];
            lines.copyTo(this.detailLines);
            this.hasDetails = this.detailLines.length > 3;
        } else {
            this.detailLines = null;
        }

    }

    /**
     * Asks which party member to target, then applies the selected item to that member. Category 0
     * and category 1 each append their own fixed suffix to the member names, and category 2
     * returns without acting. ListMenu.show returns the chosen index, or -1 on cancel. The index
     * goes through memberSlot before useItemOn.
     */
    public final void useSelectedItem() {
        if (this.menu != null && this.menu.getItemCount() != 0) {
            String[] names = this.state.memberNames();
            int[] memberIds = this.state.memberIds();
            int index;
            if (this.category == 0) {
                for (index = 0; index < this.state.partySize; ++index) {
                    names[index] = names[index] + "\u4f7f\u7528";
                }
            } else {
                if (this.category == 2) {
                    return;
                }

                for (index = 0; index < this.state.partySize; ++index) {
                    names[index] = names[index] + "\u88c5\u5907";
                }
            }

            ListMenu targetMenu = new ListMenu(176, 4, null, names, memberIds);
            targetMenu.setSoftKeys((byte) 0, (byte) 1);
            index = ListMenu.show(true, targetMenu, this.canvas);
            if (index != -1) {
                this.state.useItemOn(this.state.memberSlot((byte) index), this.menu.getSelectedValue());
            }

            // The list is rebuilt even after a cancel, so the item counts are reread from the
            // state.
            this.setCategory(this.category);
        }

    }

    public final void handleKey(int key) {
        // Keys 3 and 9 are ignored here.
        if (!this.isRepeat(key) && key != GameCanvas.KEY_NUM3 && key != GameCanvas.KEY_NUM9) {
            if (key == 1) {
                if (this.menu != null) {
                    this.menu.handleKey(key);
                    // The description reloads only when the list has more than one entry.
                    if (this.menu.getItemCount() > 1) {
                        this.loadDetails(this.menu.getSelectedValue());
                    }

                }
            } else if (key == 2) {
                if (this.menu != null) {
                    this.menu.handleKey(key);
                    if (this.menu.getItemCount() > 1) {
                        this.loadDetails(this.menu.getSelectedValue());
                    }

                }
            } else if (key == 4) {
                if (this.selectedSlot > 0) {
                    --this.selectedSlot;
                    this.setCategory(this.selectedSlot);
                }

            } else if (key == 8 && this.selectedSlot < 2) {
                ++this.selectedSlot;
                this.setCategory(this.selectedSlot);
            }

        }
    }

    public final void drawContent(Graphics g) {
        int left = (GameCanvas.screenWidth - 176) >> 1;
        int top = (GameCanvas.screenHeight - 220) >> 1;
        int fontHeight = g.getFont().getHeight();
        int textShift = fontHeight > 20 ? -fontHeight / 5 : 0;
        this.scrollBar.draw(g);
        int slot = 0;
        int iconX = left + 58;
        int iconY = top + 42;

        // The three icons are centered at 58, 83 and 108 from left. The selected one gets a 20x20
        // backing square.
        while (slot < 3) {
            if (this.selectedSlot == slot) {
                g.setColor(14930355);
                g.fillRect(iconX - 10, iconY - 8, 20, 20);
            }

            g.drawImage(this.itemIcons[slot], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
            ++slot;
            iconX += 25;
        }

        if (this.menu != null) {
            this.menu.paint(g);
            int textX = left + 9;
            int textTop = top + 137;
            if (this.detailLines != null) {
                int lineY = textTop + textShift;
                // While looping, scrollY, which is zero or negative, lifts the first copy. The
                // clip keeps the text inside a 46-pixel band that starts 2 pixels below textTop.
                if (this.hasDetails) {
                    lineY += this.scrollY;
                    g.setClip(textX, textTop + 2, GameCanvas.screenWidth, 46);
                }

                for (int line = 0; line < this.detailLines.length; ++line) {
                    g.setColor(3082754);
                    g.drawString(this.detailLines[line], textX, lineY + 4, Graphics.TOP | Graphics.LEFT);
                    lineY += 16;
                }

                if (this.hasDetails) {
                    // scrolls up one pixel every other frame; a second copy below keeps the text looping
                    if (this.scrollFlag) {
                        // lineY now sits just below the first copy. Once that point is above
                        // textTop, the copy has fully left the band and scrollY restarts at -1.
                        // With four lines and no font shift, the reset comes when scrollY reaches
                        // -65.
                        if (lineY < textTop) {
                            this.scrollY = -1;
                        } else {
                            --this.scrollY;
                        }
                    }

                    this.scrollFlag = !this.scrollFlag;

                    for (int line = 0; line < this.detailLines.length; ++line) {
                        g.setColor(3082754);
                        g.drawString(this.detailLines[line], textX, lineY + 4, Graphics.TOP | Graphics.LEFT);
                        lineY += 16;
                    }

                    // The full clip is restored so the bottom count and later drawing are not cut
                    // off.
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
            }
        }
        // Unlike the face panel's title, this count is reread on every paint.
        state.drawText(state.itemCounts[0] + "", left + 34, top + 195, 0);
    }
}
