package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the panel layouts and the battle ring frames. There are no layout files: a layout is a
 * table here of cells {index, x, y, w, h}, relative to the top left of the fixed 176x220 panel
 * centred on screen, with an optional label per cell. draw() fills the panel with the dialog
 * frame, outlines each cell with a width, writes its label and hands the cell to the painter.
 * Layouts: 10 status (FacePanel), 12 equipment (FaceSelectScreen, cells 20 to 22 are the first
 * three equipment slots), 15 items (ItemPanel), 31 trade (TradePanel). Any other id, such as 0
 * for the battle ring, has no cells; the ring is drawn with drawCell.
 */
public class Cursor {
    private static final int[][] STATUS = {
        {0, 12, 55, 44, 44}, {0, 6, 100, 60, 22}, {0, 64, 56, 0, 0}, {0, 64, 72, 0, 0},
        {0, 64, 88, 0, 0}, {0, 64, 103, 0, 0}, {0, 8, 128, 160, 62}, {0, 14, 133, 0, 0},
        {0, 97, 133, 0, 0}, {0, 14, 169, 0, 0}, {0, 97, 169, 0, 0}, {0, 12, 192, 0, 0}
    };
    private static final String[] STATUS_LABELS = {
        null, null, "等级", "生命", "法力", "体力", null, "攻击", "防御", "速度", "灵力", "钱"
    };
    private static final int[][] EQUIPMENT = {
        {0, 12, 56, 44, 44}, {0, 6, 100, 60, 22}, {0, 64, 56, 0, 0}, {0, 64, 72, 0, 0},
        {0, 64, 88, 0, 0}, {0, 64, 103, 0, 0}, {0, 8, 118, 78, 74}, {0, 14, 122, 0, 0},
        {0, 14, 139, 0, 0}, {0, 14, 155, 0, 0}, {0, 14, 171, 0, 0}, {0, 88, 118, 80, 74},
        {20, 89, 120, 0, 0}, {21, 89, 142, 0, 0}, {22, 89, 164, 0, 0}, {0, 12, 192, 0, 0}
    };
    private static final String[] EQUIPMENT_LABELS = {
        null, null, "等级", "生命", "法力", "体力", null, "攻击", "防御", "速度", "灵力", null,
        null, null, null, "钱"
    };
    private static final int[][] ITEMS = {
        {0, 44, 30, 78, 28}, {0, 8, 54, 162, 82}, {0, 6, 138, 164, 50}, {0, 12, 192, 0, 0}
    };
    private static final String[] ITEMS_LABELS = {null, null, null, "钱"};
    private static final int[][] TRADE = {
        {0, 74, 8, 0, 0}, {0, 54, 28, 68, 22}, {0, 6, 54, 164, 80}, {0, 6, 134, 164, 50},
        {0, 14, 185, 0, 0}
    };
    private static final String[] TRADE_LABELS = {"商店", null, null, null, "钱"};

    /** Battle ring icon colours, by slot. */
    private static final int[] ICON_COLORS = {0x808080, 0xE0B000, 0x40A040, 0x4060E0, 0xD03020};
    private static final int[] GLOW_COLORS = {0xFFFF80, 0xFFD040, 0xFFA000};

    /** Top left of the panel. */
    public int x;
    public int y;

    private CellPainter painter;
    private int[][] cells;
    private String[] labels;

    public Cursor(int layoutId, CellPainter painter) {
        this.painter = painter;
        // Centres the 176x220 panel. On a 240x320 screen x is 32 and y is 50; a screen smaller
        // than the panel gives a negative offset.
        this.x = (GameCanvas.screenWidth - 176) >> 1;
        this.y = (GameCanvas.screenHeight - 220) >> 1;
        // Any other id leaves cells null, so draw returns at once.
        if (layoutId == 10) {
            this.cells = STATUS;
            this.labels = STATUS_LABELS;
        } else if (layoutId == 12) {
            this.cells = EQUIPMENT;
            this.labels = EQUIPMENT_LABELS;
        } else if (layoutId == 15) {
            this.cells = ITEMS;
            this.labels = ITEMS_LABELS;
        } else if (layoutId == 31) {
            this.cells = TRADE;
            this.labels = TRADE_LABELS;
        }
    }

    public final void draw(Graphics g) {
        if (this.cells == null) {
            return;
        }
        Component.drawFrame(this.x, this.y, 176, 220, g);
        for (int i = 0; i < this.cells.length; i++) {
            int[] cell = this.cells[i];
            int cellX = this.x + cell[1];
            int cellY = this.y + cell[2];
            // A cell of width 0 gets no outline. It only places a label or the painter's content.
            if (cell[3] > 0) {
                g.setColor(8469761);
                g.drawRoundRect(cellX, cellY, cell[3], cell[4], 6, 6);
            }
            // Labels run parallel to cells, so each label table must be exactly as long as its
            // cell table.
            if (this.labels[i] != null) {
                g.setColor(3082754);
                g.drawString(this.labels[i], cellX, cellY, Graphics.TOP | Graphics.LEFT);
            }
            if (this.painter != null) {
                // The painter gets cell[0]. That is 0 for most cells and 20 to 22 for the
                // equipment slots.
                this.painter.drawCell(g, cell[0], cellX, cellY);
            }
        }
    }

    /**
     * Frame of the battle ring with its top left at x, y. Sheet 0: 0 to 4 the 18x8 mark of the
     * selected slot, 5 to 9 the 16x16 icons, 15 the selected 26x26 slot, 16 a 24x24 slot, 17 the
     * 52x58 ring centre. Sheet 1: 0 to 2 the 34x40 glow behind the selected slot.
     */
    public final void drawCell(Graphics g, int sheet, int frame, int x, int y) {
        if (sheet == 1) {
            // The modulo cycles the three glow colours, so any frame number draws something.
            g.setColor(GLOW_COLORS[frame % 3]);
            g.fillRoundRect(x, y, 34, 40, 12, 12);
        } else if (frame < 5) {
            // Frames 10 to 14 and above 17 fall through every branch and draw nothing.
            g.setColor(ICON_COLORS[frame]);
            g.fillRoundRect(x, y, 18, 8, 4, 4);
        } else if (frame < 10) {
            g.setColor(ICON_COLORS[frame - 5]);
            g.fillRoundRect(x, y, 16, 16, 6, 6);
        } else if (frame == 15 || frame == 16) {
            int size = frame == 15 ? 26 : 24;
            g.setColor(frame == 15 ? 0xFFE080 : 0x604020);
            g.fillRoundRect(x, y, size, size, 8, 8);
            g.setColor(3082754);
            // An outline of size - 1 covers size pixels, so it lies on the edge of the filled
            // area.
            g.drawRoundRect(x, y, size - 1, size - 1, 8, 8);
        } else if (frame == 17) {
            g.setColor(0x402010);
            g.fillArc(x, y, 52, 58, 0, 360);
            g.setColor(0xE0C080);
            // The arc is drawn 51 by 57 for the same reason: it covers the 52 by 58 fill.
            g.drawArc(x, y, 51, 57, 0, 360);
        }
    }
}
