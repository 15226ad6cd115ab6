/*
 * Shows a status page for one party member at a time, with one tab per member along the top.
 * setInfo copies the chosen member's values into infoLines as text and caches the three maxima.
 * drawContent reads only infoLines, those maxima, currentInfo's current values, the party size and
 * tabIndex. Pointer taps in the tab strip and keys 4 and 8 change the tab, and each change goes
 * through setInfo, so the text and the bars always describe the same member.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FacePanel extends Component implements Interactive, CellPainter {
    private GameCanvas canvas;
    private GameScreen state;
    private Image[] tabIcons;
    private int tabIndex;
    private String[] infoLines;
    private int scrollPad;
    private int scrollOffset;
    private Cursor scrollBar;
    private Character currentInfo;
    private int maxHp;
    private int maxMp;
    private int maxEnergy;
    private Image faceSheet;
    private Image iconSheet;
    private String title;

    public FacePanel(GameScreen state, GameCanvas canvas) {
        // Only the first frame's width and height are used, as the size of each tab when
        // hit-testing taps.
        this.tabIcons = Gfx.loadFrames("/system_face.png", 40, 44);
        this.canvas = canvas;
        this.state = state;
        // The panel opens on the first member, so party[0] must exist when it is built because
        // setInfo dereferences it.
        this.setInfo(state.party[0]);
        this.scrollBar = new Cursor(10, this);
        this.faceSheet = Gfx.loadImage("/system_face.png");
        this.iconSheet = Gfx.loadImage("/face3.png");
        // The first item count is turned into text once, here, and drawContent shows it without
        // refreshing it.
        title = this.state.itemCounts[0] + "";
    }

    public final void onConfirm(Component other) {
    }

    public final void onCancel(Component other) {
    }

    public final void onSelect(Component other) {
    }

    /**
     * The tab strip is the band above the tab height, offset by the component origin, and tab k
     * covers x below (k+1) tab widths. With a 40-pixel tab and offset 0, x = 55 selects tab 1 only
     * if partySize is at least 2. Any tap in the band returns true and sets suppressClick, even
     * one past the last tab. Taps below the band return false.
     */
    public final boolean onPointer(int x, int y) {
        int tabWidth = this.tabIcons[0].getWidth();
        if (y < this.tabIcons[0].getHeight() + Component.getOffsetY()) {
            if (x < tabWidth + Component.getOffsetX()) {
                this.tabIndex = 0;
                this.setInfo(this.state.party[this.tabIndex]);
                this.canvas.repaint();
            } else if (x < (tabWidth << 1) + Component.getOffsetX() && this.state.partySize >= 2) {
                this.tabIndex = 1;
                this.setInfo(this.state.party[this.tabIndex]);
                this.canvas.repaint();
            } else if (x < tabWidth * 3 + Component.getOffsetX() && this.state.partySize >= 3) {
                this.tabIndex = 2;
                this.setInfo(this.state.party[this.tabIndex]);
                this.canvas.repaint();
            }

            this.canvas.suppressClick = true;
            return true;
        } else {
            return false;
        }
    }

    public final void handleKey(int key) {
        // Repeat events are dropped, so a held key moves only one step.
        if (!this.isRepeat(key)) {
            if (key == 1) {
                if (this.scrollOffset > 0) {
                    --this.scrollOffset;
                }

            } else if (key == 2) {
                // The upper limit is infoLines.length - scrollPad. With nine lines and scrollPad
                // 0, scrollOffset can reach 9.
                if (this.scrollOffset < this.infoLines.length - this.scrollPad) {
                    ++this.scrollOffset;
                }

            } else if (key == 4) {
                if (this.tabIndex > 0) {
                    --this.tabIndex;
                    this.setInfo(this.state.party[this.tabIndex]);
                }

            } else if (key == 8 && this.tabIndex < this.state.partySize - 1) {
                ++this.tabIndex;
                this.setInfo(this.state.party[this.tabIndex]);
            }
        }
    }

    /**
     * The order of infoLines is fixed: name, level, HP, MP and energy as current/max, then attack,
     * defense, speed and luck. drawContent reads these positions by index.
     */
    private void setInfo(Character info) {
        this.currentInfo = info;
        this.maxHp = info.getMaxHp();
        this.maxMp = info.getMaxMp();
        this.maxEnergy = info.getMaxEnergy();
        this.infoLines = new String[]{info.name, info.level + "", info.hp + "/" + info.getMaxHp() + "", info.mp + "/" + info.getMaxMp() + "", info.energy + "/" + info.getMaxEnergy() + "", info.getAttack() + "", info.getDefense() + "", info.getSpeed() + "", info.getLuck() + ""};
    }

    public final void drawContent(Graphics g) {
        this.scrollBar.draw(g);
        int fontHeight = g.getFont().getHeight();
        // Fonts taller than 20 pixels move the text up by a fifth of their height, so a height of
        // 22 gives -4.
        int textShift = fontHeight > 20 ? -fontHeight / 5 : 0;
        // The layout is a 176x220 area centered on the screen. On a 240x320 screen, left is 32 and
        // top is 50.
        int left = (GameCanvas.screenWidth - 176) >> 1;
        int top = (GameCanvas.screenHeight - 220) >> 1;

        int tab = 0;
        int tabX = left + 47;
        while (tab < this.state.partySize) {
            if (tab == this.tabIndex) {
                g.setColor(15983279);
            } else {
                g.setColor(12279846);
            }

            g.drawLine(tabX + 1, top + 32, tabX + 22, top + 32);
            g.fillRect(tabX, top + 33, 24, 20);
            // Each tab shows the 18x20 slice of the icon sheet at column tab.
            g.drawRegion(this.iconSheet, tab * 18, 0, 18, 20, 0, tabX + 3, top + 33, 0);
            ++tab;
            tabX += 26;
        }

        g.setColor(16777215);
        this.state.drawText(this.infoLines[1], left + 122, top + 59, 0);
        g.drawString(this.infoLines[0], left + 36, top + 100 + textShift + 4, Graphics.TOP | Graphics.HCENTER);
        // The portrait is the 40x40 cell at column tabIndex of the face sheet.
        g.drawRegion(this.faceSheet, this.tabIndex * 40, 0, 40, 40, 0, left + 14, top + 47 + 10, 0);
        g.setColor(-1);
        // The bar length is current over the cached maximum, scaled to 45 pixels for HP and 60 for
        // MP and energy. HP 30 of 120 gives 45*30/120 = 11. Each maximum must be nonzero.
        Gfx.drawBar(g, left + 106, top + 73 + 2, Gfx.makeGradient(16731648, 16773888, 60), 45 * this.currentInfo.hp / this.maxHp, 6);
        this.state.drawText(this.infoLines[2], left + 106, top + 73 + 2, 0);
        g.setColor(-1);
        Gfx.drawBar(g, left + 98, top + 89 + 2, Gfx.makeGradient(32356, 10157320, 60), 60 * this.currentInfo.mp / this.maxMp, 6);
        this.state.drawText(this.infoLines[3], left + 98 + 2, top + 89 + 2, 0);
        g.setColor(-1);
        Gfx.drawBar(g, left + 98, top + 104 + 2, Gfx.makeGradient(8283136, 10092552, 60), 60 * this.currentInfo.energy / this.maxEnergy, 6);
        this.state.drawText(this.infoLines[4], left + 98 + 2, top + 104 + 2, 0);
        g.setColor(-1);
        // Values shorter than three characters move 4 pixels right, so "99" gets 4 and "100" gets
        // 0.
        int pad = this.infoLines[5].length() < 3 ? 4 : 0;
        this.state.drawText(this.infoLines[5], left + 60 + pad, top + 136, 0);
        pad = this.infoLines[6].length() < 3 ? 4 : 0;
        this.state.drawText(this.infoLines[6], left + 143 + pad, top + 136, 0);
        pad = this.infoLines[7].length() < 3 ? 4 : 0;
        this.state.drawText(this.infoLines[7], left + 60 + pad, top + 172, 0);
        pad = this.infoLines[8].length() < 3 ? 4 : 0;
        this.state.drawText(this.infoLines[8], left + 143 + pad, top + 172, 0);
        state.drawText(title, left + 34, top + 195, 0);
    }

    public final void drawCell(Graphics g, int x, int y, int index) {
    }
}
