/*
 * Party status screen: shows one member's name, level, hp/mp/energy bars, four stats, the party
 * gold and the names of six equipment slots, plus bonus strings for the item in the slot under the
 * cursor. setFace rebuilds every label and slot name for the chosen member, then calls showItem
 * for the current slot. Touches on the top portrait strip and key codes 4 and 8 change the member.
 * Key codes 1 and 2 move the slot cursor. drawContent paints a fixed 176 by 220 layout centred on
 * the screen, while drawCell paints individual numbered cells at positions it is given.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FaceSelectScreen extends Component implements Interactive, CellPainter {

    // ── Fields ──
    private GameCanvas parent;
    private GameScreen faceData;
    /**
     * Frames of the portrait strip; in this class only the first frame's width and height are
     * read, by onPointer, to size the touch bands.
     */
    private Image[] systemFaceImages = Gfx.loadFrames("/system_face.png", 40, 44);
    private int selectedIndex;
    /**
     * Indexed by cell number in drawCell: 0 name, 1 level, 2 to 4 current/max hp, mp and energy, 5
     * to 8 attack, defense, speed and luck.
     */
    private String[] infoLabels;
    private String[] itemNames;
    private Cursor listPanel;
    private int[] itemIds;
    private Character currentFace;
    private int maxHp;
    private int maxMp;
    private int maxEnergy;
    private Image faceImage;
    private Image skillIcons;
    private int cursorIndex;
    private ItemData currentItem;
    /**
     * Six bonus strings in the order hp, mp, attack, defense, spirit, speed. Each is "+n", or null
     * when that bonus is 0, and the whole array is null when no item is found.
     */
    private String[] itemBonuses;
    private String goldText;
    /**
     * First of the three item rows drawContent shows; with six names it must stay at most 3.
     */
    private int scrollOffset;

    // ── Constructor ──
    public FaceSelectScreen(GameScreen gameScreen, GameCanvas canvas) {
        this.parent = canvas;
        this.faceData = gameScreen;
        // setFace runs before listPanel exists and reads cursorIndex while it is still 0, so the
        // first member opens on slot 0.
        this.setFace(gameScreen.party[0]);
        this.listPanel = new Cursor(12, this);
        this.faceImage = Gfx.loadImage("/system_face.png");
        this.skillIcons = Gfx.loadImage("/face3.png");
        // Gold comes from itemCounts[0] and is formatted only here, so the text does not change
        // while the screen stays open.
        this.goldText = new StringBuffer().append(this.faceData.itemCounts[0]).append("").toString();
    }

    // ── setFace ──
    private void setFace(Character face) {
        this.currentFace = face;
        // The cached maxima are the divisors of the bar lengths in drawContent and drawCell.
        this.maxHp = face.getMaxHp();
        this.maxMp = face.getMaxMp();
        this.maxEnergy = face.getMaxEnergy();
        this.infoLabels = new String[]{
            face.name,
            new StringBuffer().append(face.level).append("").toString(),
            new StringBuffer().append(face.hp).append("/").append(face.getMaxHp()).append("").toString(),
            new StringBuffer().append(face.mp).append("/").append(face.getMaxMp()).append("").toString(),
            new StringBuffer().append(face.energy).append("/").append(face.getMaxEnergy()).append("").toString(),
            new StringBuffer().append(face.getAttack()).append("").toString(),
            new StringBuffer().append(face.getDefense()).append("").toString(),
            new StringBuffer().append(face.getSpeed()).append("").toString(),
            new StringBuffer().append(face.getLuck()).append("").toString()
        };
        this.itemNames = new String[6];
        this.itemIds = new int[this.itemNames.length];
        int itemCount = 0;
        while (itemCount < this.itemIds.length) {
            ItemData item;
            // Each member owns six consecutive entries of equipSlots starting at id * 6; e.g. id 2
            // uses entries 12 to 17.
            if ((item = ItemData.getById(this.faceData.equipSlots[face.id * 6 + itemCount])) != null) {
                String name;
                // Names over three characters are cut to the first three plus "..", so "ABCDE"
                // becomes "ABC..".
                if ((name = item.name).length() > 3) {
                    name = new StringBuffer().append(name.substring(0, 3)).append("..").toString();
                }
                this.itemNames[itemCount] = name;
                this.itemIds[itemCount] = item.id;
            } else {
                // Empty slots keep id 0, so showItem looks up id 0 for them.
                this.itemNames[itemCount] = "";
            }
            itemCount++;
        }
        // The bonus panel follows the slot the cursor is on, so switching member keeps the same
        // slot selected and refreshes its item.
        this.showItem(this.itemIds[this.cursorIndex]);
    }

    // ── showItem ──
    private void showItem(int itemId) {
        if ((this.currentItem = ItemData.getById(itemId)) != null) {
            this.itemBonuses = new String[6];
            // An hp bonus of 12 gives "+12"; a zero bonus leaves its entry null.
            this.itemBonuses[0] = this.currentItem.getHpBonus() != 0 ? new StringBuffer().append("+").append(this.currentItem.getHpBonus()).toString() : null;
            this.itemBonuses[1] = this.currentItem.getMpBonus() != 0 ? new StringBuffer().append("+").append(this.currentItem.getMpBonus()).toString() : null;
            this.itemBonuses[2] = this.currentItem.getAttackBonus() != 0 ? new StringBuffer().append("+").append(this.currentItem.getAttackBonus()).toString() : null;
            this.itemBonuses[3] = this.currentItem.getDefenseBonus() != 0 ? new StringBuffer().append("+").append(this.currentItem.getDefenseBonus()).toString() : null;
            this.itemBonuses[4] = this.currentItem.getSpiritBonus() != 0 ? new StringBuffer().append("+").append(this.currentItem.getSpiritBonus()).toString() : null;
            this.itemBonuses[5] = this.currentItem.getSpeedBonus() != 0 ? new StringBuffer().append("+").append(this.currentItem.getSpeedBonus()).toString() : null;
        } else {
            this.itemBonuses = null;
        }
    }

    // ── Interactive interface ──
    public final void onConfirm(Component from) {
    }

    public final void onCancel(Component from) {
    }

    public final void onSelect(Component from) {
    }

    // ── onPointer ──
    public final boolean onPointer(int pointerX, int pointerY) {
        // The strip is split into bands one frame wide, starting at the offset; e.g. with 40-pixel
        // frames and offset 0, x = 50 picks member 1, but only if the party has at least two
        // members.
        int slotWidth = this.systemFaceImages[0].getWidth();
        if (pointerY < this.systemFaceImages[0].getHeight() + Component.getOffsetY()) {
            if (pointerX < slotWidth + Component.getOffsetX()) {
                this.selectedIndex = 0;
                this.setFace(this.faceData.party[this.selectedIndex]);
                this.parent.repaint();
            } else if (pointerX < (slotWidth << 1) + Component.getOffsetX() && this.faceData.partySize >= 2) {
                this.selectedIndex = 1;
                this.setFace(this.faceData.party[this.selectedIndex]);
                this.parent.repaint();
            } else if (pointerX < slotWidth * 3 + Component.getOffsetX() && this.faceData.partySize >= 3) {
                this.selectedIndex = 2;
                this.setFace(this.faceData.party[this.selectedIndex]);
                this.parent.repaint();
            }
            // Any touch inside the strip is consumed and sets suppressClick on the canvas, even
            // when it lands past the last member and selects nothing.
            this.parent.suppressClick = true;
            return true;
        }
        return false;
    }

    // ── handleKey ──
    public final void handleKey(int keyCode) {
        // A held key is let through only after isRepeat's delay.
        if (!this.isRepeat(keyCode)) {
            // Codes 1 and 2 move the slot cursor within 0 to 5 and refresh only the bonus panel.
            // Codes 4 and 8 step the member within 0 to partySize - 1 and rebuild everything
            // through setFace. A key pressed at its limit does nothing.
            if (keyCode == 1) {
                if (this.cursorIndex > 0) {
                    this.cursorIndex--;
                    this.showItem(this.itemIds[this.cursorIndex]);
                    return;
                }
            } else if (keyCode == 2) {
                if (this.cursorIndex < 5) {
                    this.cursorIndex++;
                    this.showItem(this.itemIds[this.cursorIndex]);
                    return;
                }
            } else if (keyCode == 4) {
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    this.setFace(this.faceData.party[this.selectedIndex]);
                    return;
                }
            } else if (keyCode == 8 && this.selectedIndex < this.faceData.partySize - 1) {
                this.selectedIndex++;
                this.setFace(this.faceData.party[this.selectedIndex]);
            }
        }
    }

    // ── drawContent ──
    public final void drawContent(Graphics g) {
        // Centres a 176 by 220 layout; the shift binds after the subtraction, so a 240 by 320
        // screen gives cx 32 and cy 50.
        int cx = GameCanvas.screenWidth - 176 >> 1;
        int cy = GameCanvas.screenHeight - 220 >> 1;
        this.listPanel.draw(g);
        int yOff = 0;
        // Fonts taller than 20 pixels raise drawn strings by a fifth of their height; e.g. a
        // height of 25 gives -5.
        if (g.getFont().getHeight() > 20) {
            yOff = -g.getFont().getHeight() / 5;
        }
        int slotPixel = 26;
        int iconX = 48 + cx;
        int iconIdx = 0;
        // One tab per party member, 24 pixels wide and spaced 26 apart from x = 48 + cx. The
        // selected member's tab gets its own fill colour, and each tab shows the 18 by 20 icon at
        // column iconIdx * 18 of face3.png.
        while (iconIdx < this.faceData.partySize) {
            if (iconIdx == this.selectedIndex) {
                g.setColor(16774566);
            } else {
                g.setColor(12279846);
            }
            g.drawLine(iconX + 1, cy + 32, iconX + 22, cy + 32);
            g.fillRect(iconX, cy + 33, 24, 20);
            g.drawRegion(this.skillIcons, iconIdx * 18, 0, 18, 20, 0, iconX + 3, cy + 33, 0);
            iconIdx++;
            iconX += slotPixel;
        }
        g.setColor(16777215);
        this.faceData.drawText(this.infoLabels[1], 120 + cx, 59 + cy, 0);
        g.drawString(this.infoLabels[0], 36 + cx, 100 + cy + yOff + 4, Graphics.TOP | Graphics.HCENTER);
        // The portrait is the 40-pixel-wide column of system_face.png at selectedIndex * 40.
        g.drawRegion(this.faceImage, this.selectedIndex * 40, 0, 40, 40, 0, 14 + cx, 58 + cy, 0);
        // HP bar
        g.setColor(-1);
        // The length passed is 60 scaled by hp over maxHp in integer division; e.g. 30 of 120 hp
        // gives 15.
        Gfx.drawBar(g, 109 + cx, 76 + cy, Gfx.makeGradient(16731648, 16773888, 60), 60 * this.currentFace.hp / this.maxHp, 6);
        this.faceData.drawText(this.infoLabels[2], 107 + cx, 75 + cy, 0);
        // MP bar
        g.setColor(-1);
        Gfx.drawBar(g, 100 + cx, 91 + cy, Gfx.makeGradient(32356, 10157320, 60), 60 * this.currentFace.mp / this.maxMp, 6);
        this.faceData.drawText(this.infoLabels[3], 100 + cx, 91 + cy, 0);
        // Energy bar
        g.setColor(-1);
        Gfx.drawBar(g, 100 + cx, 106 + cy, Gfx.makeGradient(8283136, 10092552, 60), 60 * this.currentFace.energy / this.maxEnergy, 6);
        this.faceData.drawText(this.infoLabels[4], 100 + cx, 106 + cy, 0);
        g.setColor(-1);
        // Stat values
        int pad5 = this.infoLabels[5].length() < 3 ? 4 : 0;
        this.faceData.drawText(this.infoLabels[5], 58 + cx + pad5, 125 + cy, 0);
        int pad6 = this.infoLabels[6].length() < 3 ? 4 : 0;
        this.faceData.drawText(this.infoLabels[6], 58 + cx + pad6, 142 + cy, 0);
        int pad7 = this.infoLabels[7].length() < 3 ? 4 : 0;
        this.faceData.drawText(this.infoLabels[7], 58 + cx + pad7, 158 + cy, 0);
        int pad8 = this.infoLabels[8].length() < 3 ? 4 : 0;
        this.faceData.drawText(this.infoLabels[8], 58 + cx + pad8, 174 + cy, 0);
        this.faceData.drawText(this.goldText, 34 + cx, 195 + cy, 0);
        // Item names (3 visible)
        int itemIdx = this.scrollOffset;
        int itemY = 120 + cy;
        // Draws three names 22 pixels apart, starting at scrollOffset.
        while (itemIdx < this.scrollOffset + 3) {
            g.drawString(this.itemNames[itemIdx], 114 + cx, itemY + yOff + 4, 0);
            itemIdx++;
            itemY += 22;
        }
    }

    // ── drawCell (CellPainter) ──
    public final void drawCell(Graphics g, int cellIndex, int x, int y) {
        int idx;
        int gap;
        // The cell number picks what to paint at (x, y); numbers not listed paint nothing.
        switch (cellIndex) {
            default:
                return;
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
                // These cells print the label from infoLabels at the same index, without a bar.
                this.faceData.drawText(this.infoLabels[cellIndex], x + 5, y + 3, 0);
                return;
            case 2:
                // Cells 2, 3 and 4 draw the hp, mp and energy bars in the colours drawContent uses.
                Gfx.drawBar(g, x + 2, y + 3, Gfx.makeGradient(16731648, 16773888, 60), 60 * this.currentFace.hp / this.maxHp, 6);
                this.faceData.drawText(this.infoLabels[cellIndex], x + 5, y + 3, 0);
                return;
            case 3:
                Gfx.drawBar(g, x + 2, y + 3, Gfx.makeGradient(32356, 10157320, 60), 60 * this.currentFace.mp / this.maxMp, 6);
                this.faceData.drawText(this.infoLabels[cellIndex], x + 5, y + 3, 0);
                return;
            case 4:
                Gfx.drawBar(g, x + 2, y + 3, Gfx.makeGradient(8283136, 10092552, 60), 60 * this.currentFace.energy / this.maxEnergy, 6);
                this.faceData.drawText(this.infoLabels[cellIndex], x + 5, y + 3, 0);
                return;
            case 12:
                g.setColor(16777215);
                // y - 3 + 4 puts the name one pixel below y.
                g.drawString(this.infoLabels[0], x + 3, y - 3 + 4, 0);
                return;
            case 13:
                g.drawRegion(this.faceImage, this.selectedIndex * 40, 0, 40, 40, 0, x + 5, y, 0);
                return;
            case 16:
                // Centres the row of 28-pixel tab steps, less 8; e.g. a width of 240 with three
                // members gives (240 - 84 - 8) >> 1 = 74.
                int xStart = (this.faceData.screenWidth - 28 * this.faceData.partySize - 8) >> 1;
                y += 25;
                int pi = 0;
                while (pi < this.faceData.partySize) {
                    if (pi == this.selectedIndex) {
                        g.setColor(16774566);
                    } else {
                        g.setColor(12279846);
                    }
                    g.fillRoundRect(xStart, y, 24, 27, 9, 9);
                    g.drawRegion(this.skillIcons, pi * 18, 0, 18, 20, 0, xStart + 3, y + 3, 0);
                    pi++;
                    xStart += 28;
                }
                return;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                // Cells 20 to 25 map to equipment slots 0 to 5. The slot under the cursor gets a
                // filled band 49 pixels wide with a vertical line one pixel outside each end, and
                // the name is then drawn over it in colour 0.
                idx = cellIndex - 20;
                gap = 49;
                if (idx == this.cursorIndex) {
                    g.setColor(16739958);
                    g.fillRect(x + 23, y + 4, gap, 18);
                    g.drawLine(x + 22, y + 5, x + 22, y + 20);
                    g.drawLine(x + 23 + gap, y + 5, x + 23 + gap, y + 20);
                }
                g.setColor(0);
                g.drawString(this.itemNames[idx], x + 25, y + 4, 0);
                return;
        }
    }
}
