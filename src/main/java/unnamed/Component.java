/*
 * Base class for on-screen panels. It holds a position and size, draws a frame that grows out from
 * its centre over several draw calls, and sends keys, pointer taps and painting down a chain of
 * overlays, so only the last one added takes input. The static block loads the frame images once
 * and takes the border sizes from them. setSize must run before drawOpening, because it sets the
 * remaining slide and the per-call step. paint calls the subclass's drawContent, and ListMenu
 * calls drawOpening from there until it returns true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Component {

    /**
     * Frame border thickness in pixels. The value 6 remains only if the static block fails;
     * otherwise it becomes the left tile's width and the top tile's height.
     */
    public static int borderWidth = 6;
    public static int borderHeight = 6;

    private static int tileWidth;
    private static int tileHeight;
    private static int sideWidth;
    private static int sideTileHeight;
    private static int cornerWidth;

    public static Image frameTiles;
    private static Image cornerImage;
    private static Image topTile;
    private static Image leftTile;

    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Pixels still to grow on each axis during the opening animation. setSize starts them at half
     * the size, and drawOpening counts them down to 0.
     */
    private int slideX;
    private int slideY;
    /**
     * Pixels taken off the slides on each drawOpening call. setSize lowers one of them so that
     * both axes reach 0 on about the same call.
     */
    private int stepX = 26;
    private int stepY = 26;

    /**
     * When set, dispatchKey sends keys 32, 64 and 16 here instead of to handleKey.
     */
    public Interactive listener;
    /**
     * The value -1 turns the key off: ListMenu.show only exits on a select or cancel key whose
     * field is not -1.
     */
    public byte selectKey = -1;
    public byte cancelKey = -1;
    /**
     * Next component in a chain drawn on top of this one. The last component in the chain takes
     * all keys and taps.
     */
    public Component overlay;

    /**
     * Forces drawContent on the next paint even while an overlay is present, because paint
     * otherwise skips this component's own drawing under an overlay.
     */
    private boolean needsRepaint;
    private int lastKey;
    private long lastKeyTime;

    /**
     * With 0, drawOpening draws the image frame through drawFrame; any other value uses
     * Gfx.drawTiledFrame with frameTiles.
     */
    public int frameStyle;

    static {
        try {
            frameTiles = Image.createImage("/talk.png");
            cornerImage = Image.createImage("/tl.png");
            topTile = Image.createImage("/t.png");
            leftTile = Image.createImage("/l.png");
            // Borders are derived from the loaded tiles, so the frame and the content offsets
            // always match the artwork.
            borderWidth = leftTile.getWidth();
            borderHeight = topTile.getHeight();
            tileWidth = topTile.getWidth();
            tileHeight = topTile.getHeight();
            sideWidth = leftTile.getWidth();
            sideTileHeight = leftTile.getHeight();
            cornerWidth = cornerImage.getWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getOffsetX() {
        return borderWidth;
    }

    public static int getOffsetY() {
        return borderHeight;
    }

    /**
     * The longer axis keeps its step and the shorter one is slowed to match. For 100 by 200,
     * slideX is 50 and slideY is 100, so stepX becomes 50 / (100 / 26) = 16. Both slides then take
     * 4 calls to reach 0.
     */
    public final void setSize(int i, int i2) {
        this.width = i;
        this.height = i2;
        this.slideX = i >> 1;
        this.slideY = i2 >> 1;
        if (i2 > i) {
            this.stepX = this.slideX / (this.slideY / this.stepY);
        } else if (i > i2) {
            this.stepY = this.slideY / (this.slideX / this.stepX);
        }
    }

    public final void setPosition(int i, int i2) {
        this.x = i;
        this.y = i2;
    }

    /**
     * Returns true only when the same non-zero key is seen again within 300 ms of its first press,
     * and key 0 resets the state. lastKeyTime is not refreshed on repeats, so a held key is
     * ignored for 300 ms and then acts on every call.
     */
    public final boolean isRepeat(int i) {
        if (i == 0) {
            this.lastKey = 0;
        } else if (this.lastKey == 0 || this.lastKey != i) {
            this.lastKey = i;
            this.lastKeyTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - this.lastKeyTime < 300) {
            return true;
        }
        return false;
    }

    /**
     * The topmost overlay gets the key. With a listener, keys 32, 64 and 16 become confirm, cancel
     * and select. Other keys, or every key when there is no listener, go to handleKey.
     */
    public final void dispatchKey(int i) {
        if (this.overlay != null) {
            this.overlay.dispatchKey(i);
        } else if (this.listener != null) {
            if (i == 32) {
                this.listener.onConfirm(this);
            } else if (i == 64) {
                this.listener.onCancel(this);
            } else if (i == 16) {
                this.listener.onSelect(this);
            } else {
                handleKey(i);
            }
        } else {
            handleKey(i);
        }
    }

    public final void setSoftKeys(byte selectKey, byte cancelKey) {
        this.selectKey = selectKey;
        this.cancelKey = cancelKey;
    }

    public final void markDirty() {
        this.needsRepaint = true;
    }

    /**
     * Appends to the end of the chain and marks every component it passes as dirty, so each one
     * redraws once beneath the new overlay.
     */
    public final void addOverlay(Component component) {
        this.needsRepaint = true;
        if (this.overlay != null) {
            this.overlay.addOverlay(component);
        } else {
            this.overlay = component;
        }
    }

    /**
     * With an overlay present, this component redraws only when marked dirty, and the overlay then
     * paints over it.
     */
    public final void paint(Graphics g) {
        if (this.needsRepaint || this.overlay == null) {
            drawContent(g);
            this.needsRepaint = false;
        }
        if (this.overlay != null) {
            this.overlay.paint(g);
        }
    }

    /**
     * Only the last component in the overlay chain is hit-tested, and its answer is returned as
     * is.
     */
    public final boolean dispatchPointer(int i, int i2) {
        if (this.overlay != null) {
            return this.overlay.dispatchPointer(i, i2);
        }
        return onPointer(i, i2);
    }

    public void confirmSkill() {
    }

    public abstract boolean onPointer(int i, int i2);

    public abstract void handleKey(int i);

    public abstract void drawContent(Graphics graphics);

    public final boolean isAnimating() {
        return (this.slideX == 0 && this.slideY == 0) ? false : true;
    }

    /**
     * Draws the frame inset by half the remaining slide on each side, then shrinks both slides.
     * For width 100 with slideX 50, the frame is drawn at x + 25 with width 50. It returns true on
     * the first call that finds both slides already at 0, so that call draws the full-size frame.
     */
    public final boolean drawOpening(Graphics g) {
        if (this.frameStyle == 0) {
            drawFrame(this.x + (this.slideX >> 1), this.y + (this.slideY >> 1), this.width - this.slideX, this.height - this.slideY, g);
        } else {
            Gfx.drawTiledFrame(g, this.x + (this.slideX >> 1), this.y + (this.slideY >> 1), this.width - this.slideX, this.height - this.slideY, frameTiles, 14, 12);
        }
        boolean done = true;
        if (this.slideX != 0) {
            this.slideX -= this.stepX;
            if (this.slideX < 0) {
                this.slideX = 0;
            }
            done = false;
        }
        if (this.slideY != 0) {
            this.slideY -= this.stepY;
            if (this.slideY < 0) {
                this.slideY = 0;
            }
            done = false;
        }
        return done;
    }

    /**
     * Draws a frame from the corner, top and left images, with the other sides made by MIDP
     * transforms: 3 rotates 180 degrees, 2 mirrors and 1 mirrors and rotates 180. The clip is set
     * to the box first, so tiles that overrun the edge are cut off.
     */
    public static void drawFrame(int x, int y, int width, int height, Graphics g) {
        g.setClip(x, y, width, height);
        g.setColor(13536569);
        // Fills the interior inside the side and top borders before the tiles are drawn over the
        // edges.
        g.fillRect(x + sideWidth, y + borderHeight, (width - sideWidth) - sideWidth, (height - borderHeight) - borderHeight);
        int right = width + x;
        int bottom = y + height;
        // Tiles the top edge, and the bottom edge with the same tile rotated 180 degrees.
        for (int posX = x; posX < right; posX += tileWidth) {
            g.drawImage(topTile, posX, y, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(topTile, 0, 0, topTile.getWidth(), topTile.getHeight(), 3, posX, bottom - tileHeight, Graphics.TOP | Graphics.LEFT);
        }
        for (int posY = 0; posY < height; posY += sideTileHeight) {
            g.drawImage(leftTile, x, y + posY, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(leftTile, 0, 0, leftTile.getWidth(), leftTile.getHeight(), 3, (x + width) - sideWidth, y + posY, Graphics.TOP | Graphics.LEFT);
        }
        // Corners are drawn last, over the ends of the edge tiles.
        g.drawImage(cornerImage, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 2, (x + width) - cornerWidth, y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 1, x, (y + height) - cornerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 3, (x + width) - cornerWidth, (y + height) - cornerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        // Restores a full-screen clip, because later drawing assumes it.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
