package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The map menu opened by the left soft key: four pages over the fixed 176x220 panel, status
 * (FacePanel), equipment (FaceSelectScreen), items (ItemPanel) and commands (the system menu
 * and the offers, run by GameScreen.handleCommand). Keys 3 and 9 or a tap on the tab row
 * change the page; 16 and 32 use the selected item or run the selected command; 64 closes the
 * menu through GameScreen.onCancel; other keys go to the page.
 */
public class MainMenu extends Component {
    private static final String[] PAGE_TITLES = {"状态", "装备", "物品", "系统"};
    /**
     * Indices into UiText.menuLabels, also given to the list as its values, so the selected entry
     * is the command byte handleCommand runs.
     */
    private static final int[] COMMANDS = {3, 36, 37, 38, 39, 40, 41, 42};

    private GameScreen state;
    private GameCanvas canvas;
    private int page;
    private Component current;
    private ItemPanel items;
    private ListMenu commands;

    public MainMenu(GameScreen state, GameCanvas canvas, int w, int h) {
        this.state = state;
        this.canvas = canvas;
        // Centres the fixed 176x220 panel; a 240x320 screen puts it at 32, 50. Odd slack rounds
        // down.
        setPosition((w - 176) >> 1, (h - 220) >> 1);
        setSoftKeys((byte) 0, (byte) 1);
        String[] labels = new String[COMMANDS.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = UiText.menuLabels[COMMANDS[i]];
        }
        // Built once and kept across page changes; it starts at y + 34, below the tab row ending
        // at y + 28.
        this.commands = new ListMenu(this.x + 10, this.y + 34, 156, 176, labels, null, COMMANDS);
        this.commands.animateFrame = false;
        setPage(0);
    }

    /** Builds the current page again, so it shows the party and items as they are now. */
    public final void refresh() {
        setPage(this.page);
    }

    private void setPage(int page) {
        this.page = page;
        // Cleared on every page change so confirm uses an item only while the items page is
        // showing.
        this.items = null;
        if (page == 0) {
            this.current = new FacePanel(this.state, this.canvas);
        } else if (page == 1) {
            this.current = new FaceSelectScreen(this.state, this.canvas);
        } else if (page == 2) {
            this.current = this.items = new ItemPanel(this.state, this.canvas, this.x, this.y);
        } else {
            this.current = this.commands;
        }
    }

    public final void handleKey(int key) {
        boolean held = isRepeat(key);
        if (key == 64) {
            this.state.onCancel(this);
        } else if (key == GameCanvas.KEY_NUM3 || key == GameCanvas.KEY_NUM9) {
            if (!held) {
                // Adding 3 modulo 4 steps back one page, so key 3 on page 0 gives page 3.
                setPage((this.page + (key == GameCanvas.KEY_NUM9 ? 1 : 3)) % 4);
            }
        } else if (key == 16 || key == 32) {
            if (!held) {
                if (this.items != null) {
                    this.items.useSelectedItem();
                } else if (this.current == this.commands) {
                    this.state.handleCommand((byte) this.commands.getSelectedValue());
                    // An order form shown meanwhile took the key's release, so the key is spent here.
                    this.canvas.resetKeys();
                }
            }
        } else {
            this.current.handleKey(key);
        }
    }

    /** A tap on the tab row picks that page and is not taken as a confirm. */
    public final boolean onPointer(int x, int y) {
        if (y >= this.y + 6 && y < this.y + 28 && x >= this.x + 8 && x < this.x + 168) {
            // Tabs are 40 pixels wide from x + 8, so a tap at x + 95 gives (95 - 8) / 40 = 2, the
            // items page.
            setPage((x - this.x - 8) / 40);
            this.canvas.suppressClick = true;
            return true;
        }
        return this.current.onPointer(x, y);
    }

    public final void drawContent(Graphics g) {
        if (this.current == this.commands) {
            Component.drawFrame(this.x, this.y, 176, 220, g);
        }
        this.current.paint(g);
        for (int i = 0; i < PAGE_TITLES.length; i++) {
            int tabX = this.x + 8 + i * 40;
            if (i == this.page) {
                g.setColor(14930355);
                g.fillRoundRect(tabX, this.y + 7, 38, 20, 6, 6);
            }
            g.setColor(3082754);
            g.drawString(PAGE_TITLES[i], tabX + 19, this.y + 8, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
