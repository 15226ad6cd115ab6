/*
 * Draws and drives a ring menu of five icons that slides in from the right edge of the screen.
 * handleKey moves the selection around the ring, requests a repaint, advances the slide-in by one
 * step and updates all characters. drawContent redraws the map and a label header if dirty, then
 * draws the cursor cells for every icon and finally the battle layer. selectedIcon maps the
 * selected slot to its byte in icons, and that byte indexes UiText.menuLabels. Pointer input is
 * consumed with no effect.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class IconMenu
extends Component {
    private byte[] icons;
    private GameScreen state;
    private GameCanvas canvas;
    /**
     * Starts on the last slot, whose icon byte is 27.
     */
    private int selected = 4;
    private boolean dirty = true;
    /**
     * The distance x moves per handleKey call; it starts at 36 and shrinks by 3 down to a floor of
     * 5.
     */
    private int step = 36;
    private Cursor cursor;
    private int frame;

    public IconMenu(GameScreen gc, GameCanvas canvas, Cursor cur) {
        this.state = gc;
        this.canvas = canvas;
        this.cursor = cur;
        this.setPosition(GameCanvas.screenWidth, 40);
        this.icons = new byte[]{31, 29, 30, 28, 27};
        GameCanvas.resetBlink();
    }

    public final void handleKey(int n) {
        if (isRepeat(n)) {
            n = 0; // a held key moves one icon, as in the other menus
        }
        // Keys 1 and 4 step back and keys 2 and 8 step forward, both wrapping within 0..4; for
        // example, slot 0 with key 1 goes to 4. Any other code only repaints and animates.
        if (n != 1 && n != 4) {
            if (n == 2 || n == 8) {
                this.selected = this.selected < 4 ? this.selected + 1 : 0;
                this.dirty = true;
            }
        } else {
            this.selected = this.selected > 0 ? this.selected - 1 : 4;
            this.dirty = true;
        }
        this.canvas.repaint();
        // slide in from the right edge towards the screen centre, slowing down
        if (this.x != GameCanvas.screenWidth >> 1) {
            // The steps run 36, 33, 30 … 9, 6, and then 5, because 6 - 3 = 3 is raised to 5.
            // Clamping x to the centre stops it overshooting, and it also ends the slide-in.
            this.x -= this.step;
            if (this.step > 5) {
                this.step -= 3;
                if (this.step < 5) {
                    this.step = 5;
                }
            }
            if (this.x < GameCanvas.screenWidth >> 1) {
                this.x = GameCanvas.screenWidth >> 1;
            }
        }
        Character.updateAll();
    }

    public final byte selectedIcon() {
        return this.icons[this.selected];
    }

    @Override
	public final void drawContent(Graphics g) {
        // frame % 12 >> 2 cycles 0, 1, 2, changing every four draws, to animate the highlight.
        ++this.frame;
        if (this.dirty) {
            this.state.map.draw(g);
            IconMenu.drawFrame(0, 0, this.state.screenWidth, Gfx.fontHeight + 8, g);
            String label = UiText.menuLabels[this.selectedIcon()];
            Gfx.drawOutlinedText(label, this.state.screenWidth >> 1, 3, 13694782, 3019781, Graphics.TOP | Graphics.HCENTER, g);
        }
        this.cursor.drawCell(g, 0, 17, this.x - 26, this.y);
        // x/y offset pairs of the five icons
        byte[] offsets = new byte[]{-37, 14, -26, 40, 9, 40, 18, 14, -10, -8};
        // Pair index i >> 1 is the icon's slot. The selected slot gets the animated highlight, the
        // cell numbered by the selection below the centre and cell 15, and the other slots get
        // cell 16. Each icon's own cell, 5 plus its slot, is drawn 4 px inside its position.
        for (int i = 0; i < offsets.length; i += 2) {
            byte by = offsets[i];
            byte by2 = offsets[i + 1];
            if (i >> 1 == this.selected) {
                this.cursor.drawCell(g, 1, this.frame % 12 >> 2, this.x + by - 5, this.y + by2 - 15);
                this.cursor.drawCell(g, 0, this.selected, this.x - 9, this.y + 17);
                this.cursor.drawCell(g, 0, 15, this.x + by - 1, this.y + by2 - 1);
            } else {
                this.cursor.drawCell(g, 0, 16, this.x + by, this.y + by2);
            }
            this.cursor.drawCell(g, 0, 5 + (i >> 1), this.x + by + 4, this.y + by2 + 4);
        }
        // Drawn last, so the battle layer sits over the menu.
        this.state.drawBattle(g);
    }

    @Override
	public final boolean onPointer(int n, int n2) {
        return true;
    }
}
