/*
 * Shows an item screen with three tabs, each holding a ListMenu of items above a framed,
 * word-wrapped description of the selected one. loadMode rebuilds the list for a tab from
 * GameScreen.filterItems categories, and loadDetails rewraps the description whenever the
 * selection changes. confirm asks which party member should use or equip the selected item,
 * applies it, then reloads the tab so the list and counts refresh. handleKey and onPointer switch
 * tabs and pass scrolling and taps to the list. drawContent paints the tab icons, the list and the
 * description frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShopScreen extends Component {
    private GameScreen state;
    private GameCanvas canvas;
    private Image[] icons;
    private int tab;
    private ListMenu menu;
    private int topY;
    private String[] labels;
    private int mode;

    private void loadMode(final int mode) {
        this.mode = mode;
        TextLines list = null;
        // Mode 0 lists category 0 and mode 2 lists category 7. Any other mode chains categories 1
        // to 6, handing the list built so far to each filterItems call.
        if (mode == 0) {
            list = this.state.filterItems(list, (byte)0);
        } else if (mode == 2) {
            list = this.state.filterItems(list, (byte)7);
        } else {
            list = this.state.filterItems(list, (byte)1);
            list = this.state.filterItems(list, (byte)2);
            list = this.state.filterItems(list, (byte)3);
            list = this.state.filterItems(list, (byte)4);
            list = this.state.filterItems(list, (byte)5);
            list = this.state.filterItems(list, (byte)6);
        }
        // An empty result leaves menu null. confirm and handleKey then do nothing with the list,
        // and drawContent draws a single empty frame below the header.
        if (list.size > 0) {
            final String[] itemLabels = this.state.itemCountLabels(list);
            final int[] itemIds = GameScreen.itemIds(list);
            this.menu = null;
            (this.menu = new ListMenu(0, this.topY, this.width, this.state.screenHeight >> 1, itemLabels, null, itemIds)).setPosition(0, this.topY);
            this.menu.animateFrame = false;
            // Loads the description of the initially selected item so the text matches the list at
            // once.
            this.loadDetails(this.menu.getSelectedValue());
            return;
        }
        this.menu = null;
    }

    private void loadDetails(final int n) {
        final ItemData byId;
        // An unknown id clears labels, so no description text is drawn.
        if ((byId = ItemData.getById(n)) != null) {
            // The wrap width is the component width minus both borders and a 6 px margin; with a
            // width of 176 and a border of 4 that is 162 px.
            final TextLines wrapped = Gfx.wrapText(byId.description, this.width - (Component.borderWidth << 1) - 6);
            this.labels = null;
            this.labels = new String[wrapped.size];
            wrapped.copyTo(this.labels);
            return;
        }
        this.labels = null;
    }

    public final void confirm() {
        if (this.menu == null) {
            return;
        }
        if (this.menu.getItemCount() == 0) {
            return;
        }
        // One name and one id per party member. The names get "使用" appended in mode 0 and "装备" in
        // the other modes that reach this point.
        final String[] itemNames = this.state.memberNames();
        final int[] itemIds = this.state.memberIds();
        if (this.mode == 0) {
            for (int i = 0; i < this.state.partySize; ++i) {
                itemNames[i] = new StringBuffer().append(itemNames[i]).append("使用").toString();
            }
        } else {
            if (this.mode == 2) {
                // Items in mode 2 cannot be applied from this screen.
                return;
            }
            for (int j = 0; j < this.state.partySize; ++j) {
                itemNames[j] = new StringBuffer().append(itemNames[j]).append("装备").toString();
            }
        }
        ListMenu menu2;
        (menu2 = new ListMenu(this.width >> 1, 4, null, itemNames, itemIds)).setSoftKeys((byte)0, (byte)1);
        int run;
        // -1 means the choice was cancelled. Any other result goes through memberSlot to find the
        // target, together with the selected item id.
        if ((run = ListMenu.show(true, menu2, this.canvas)) != -1) {
            this.state.useItemOn(this.state.memberSlot((byte)run), this.menu.getSelectedValue());
        }
        // Rebuilds the list because using an item can change its count or remove it.
        this.loadMode(this.mode);
    }

    public final void handleKey(final int n) {
        // Keys 3 and 9 are ignored here.
        if (!isRepeat(n) && n != GameCanvas.KEY_NUM3 && n != GameCanvas.KEY_NUM9) {
            // Keys 1 and 2 scroll the list. Details are reloaded only when more than one item
            // exists, because a lone item's text is already shown.
            if (n == 1) {
                if (this.menu != null) {
                    this.menu.handleKey(n);
                    if (this.menu.getItemCount() > 1) {
                        this.loadDetails(this.menu.getSelectedValue());
                        return;
                    }
                }
            } else if (n == 2) {
                if (this.menu != null) {
                    this.menu.handleKey(n);
                    if (this.menu.getItemCount() > 1) {
                        this.loadDetails(this.menu.getSelectedValue());
                        return;
                    }
                }
            } else if (n == 4) {
                // Keys 4 and 8 step to the previous or next tab within 0..2 without wrapping.
                if (this.tab > 0) {
                    --this.tab;
                    this.loadMode(this.tab);
                    return;
                }
            } else if (n == 8 && this.tab < 2) {
                ++this.tab;
                this.loadMode(this.tab);
            }
        }
    }

    public final boolean onPointer(final int n, final int n2) {
        // taps in the header row switch between the three tabs
        if (n2 < 35) {
            if (n < 32) {
                this.tab = 0;
                this.canvas.repaint();
                this.loadMode(this.tab);
            } else if (n < 58) {
                this.tab = 1;
                this.canvas.repaint();
                this.loadMode(this.tab);
            } else if (n < 85) {
                this.tab = 2;
                this.canvas.repaint();
                this.loadMode(this.tab);
            }
            this.canvas.suppressClick = true;
            return true;
        }
        // Only taps strictly inside the list's vertical span reach the list.
        if (this.menu != null && n2 > this.menu.y && n2 < this.menu.y + this.menu.height) {
            return this.menu.onPointer(n, n2);
        }
        return false;
    }

    @Override
	public final void drawContent(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.width, this.height);
        Component.drawFrame(this.x, this.y, this.width, this.topY, graphics);
        for (int i = 0; i < 3; ++i) {
            // Tab icons sit left to right with 2 px gaps inside the border, and the active tab
            // gets a filled highlight behind its icon.
            final int n = this.x + Component.borderWidth + 2 + i * (this.icons[i].getWidth() + 2);
            final int n2 = this.y + Component.borderHeight + 2;
            if (this.tab == i) {
                graphics.setColor(14930355);
                graphics.fillRect(n, n2, this.icons[i].getWidth(), this.icons[i].getHeight());
            }
            graphics.drawImage(this.icons[i], n, n2, Graphics.TOP | Graphics.LEFT);
        }
        if (this.menu != null) {
            this.menu.paint(graphics);
            int x = this.x;
            // The description frame takes all the height left below the list.
            int y = this.topY + this.menu.height;
            Component.drawFrame(x, y, this.width, this.height - this.topY - this.menu.height, graphics);
            if (this.labels != null && this.labels.length > 0) {
                x += Component.borderWidth + 1;
                y += Component.borderHeight + 1;
                graphics.setColor(3082754);
                for (int j = 0; j < this.labels.length; ++j) {
                    graphics.drawString(this.labels[j], x, y, Graphics.TOP | Graphics.LEFT);
                    // Lines are spaced one font height plus 1 px apart.
                    y += Gfx.fontHeight + 1;
                }
            }
        } else {
            Component.drawFrame(this.x, this.topY, this.width, this.height - this.topY, graphics);
        }
    }
}
