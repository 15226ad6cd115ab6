package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scene run by GameCanvas: the splash, the title or the game.
 */
public interface Screen {
    /** Binds the scene to the canvas and loads its resources. */
    void setOwner(GameCanvas canvas);

    /** Restores the scene's soft keys, after setOwner and when the last dialog closes. */
    void restoreSoftKeys();

    /** Frame tick of about 20 ms with the mapped key state (0 when idle); also redraws. */
    void keyPressed(int keyState);

    /**
     * Paints the scene onto g; advancing it is left to keyPressed, which runs every tick.
     */
    void draw(Graphics g);

    /** Returns true when the tap was consumed. */
    boolean pointerPressed(int x, int y);

    /** Releases the scene's resources before the canvas changes scene. */
    void release();

    /** Pauses the scene while the canvas is hidden. */
    void pause();

    /** Resumes the scene after the pause screen is dismissed. */
    void resume();
}
