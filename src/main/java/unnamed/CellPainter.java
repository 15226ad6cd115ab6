package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Custom cell painter interface
 */
public interface CellPainter {
    /**
     * Draws cell cellIndex with its top left at x, y.
     */
    void drawCell(Graphics g, int cellIndex, int x, int y);
}
