package unnamed;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared text, image and number helpers: the game font, image loading, pixel-width text wrapping,
 * outlined text, bars and frames, and the random source.
 */
public class Gfx {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * The font metrics are read once, when the class loads.
     */
    public static int fontHeight = font.getHeight();
    public static int fontAscent = font.getBaselinePosition();
    public static Random random = new Random();

    /** Returns null when the image cannot be read. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Cuts the image into w by h frames, row by row. Returns null when the image cannot be read.
     */
    public static Image[] loadFrames(String path, int w, int h) {
        Image image = loadImage(path);
        if (image == null) {
            return null;
        }
        int columns = image.getWidth() / w;
        // Partial frames at the right and bottom edges are dropped. A 100x40 image cut into 32x32
        // frames gives 3 frames.
        Image[] frames = new Image[columns * (image.getHeight() / h)];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Image.createImage(image, i % columns * w, i / columns * h, w, h, 0);
        }
        return frames;
    }

    public static TextLines wrapText(String text, int maxWidth) {
        TextLines lines = new TextLines();
        wrapTextInto(lines, text, maxWidth);
        return lines;
    }

    /**
     * Appends the lines of text, wrapped character by character to maxWidth pixels of the game
     * font. A '\n' ends a line and is not part of it; spaces are kept. Each line is a substring of
     * the text, and a final '\n' adds no empty line.
     */
    public static void wrapTextInto(TextLines lines, String text, int maxWidth) {
        int start = 0;
        int width = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.add(text.substring(start, i));
                start = i + 1;
                width = 0;
                continue;
            }
            int charWidth = font.charWidth(c);
            // i > start lets a character wider than maxWidth take a line of its own. This avoids
            // adding an empty line.
            if (width + charWidth > maxWidth && i > start) {
                lines.add(text.substring(start, i));
                start = i;
                width = 0;
            }
            width += charWidth;
        }
        // After a final '\n' start equals length and nothing is added, while "a\n\nb" still gives
        // "a", "", "b".
        if (start < length) {
            lines.add(text.substring(start));
        }
    }

    /** Text with its top left at x, y and a black outline. */
    public static void drawText(String text, int x, int y, int color, Graphics g) {
        drawOutlinedText(text, x, y, color, 0, Graphics.TOP | Graphics.LEFT, g);
    }

    /** Text in color over a one-pixel outline in the outline colour. */
    public static void drawOutlinedText(String text, int x, int y, int color, int outline, int anchor, Graphics g) {
        g.setColor(outline);
        // Four copies, one pixel off in each direction, form the outline under the text.
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** A bar length pixels long, one colour per column; past the last colour it keeps that one. */
    public static void drawBar(Graphics g, int x, int y, int[] colors, int length, int height) {
        for (int i = 0; i < length; i++) {
            g.setColor(colors[i < colors.length ? i : colors.length - 1]);
            g.fillRect(x + i, y, 1, height);
        }
    }

    /** steps colours going linearly from the first RGB colour towards the second. */
    public static int[] makeGradient(int from, int to, int steps) {
        int[] colors = new int[steps];
        for (int i = 0; i < steps; i++) {
            int color = 0;
            // Each channel is interpolated on its own, so there is no carry between channels.
            for (int shift = 16; shift >= 0; shift -= 8) {
                int a = from >> shift & 0xff;
                int b = to >> shift & 0xff;
                // i / steps never reaches 1, so the second colour itself is never included. From 0
                // to 255 in 4 steps gives 0, 63, 127, 191.
                color |= (a + (b - a) * i / steps) << shift;
            }
            colors[i] = color;
        }
        return colors;
    }

    /**
     * A box built from tiles, a 3 by 3 grid of tileW by tileH cells: corners, edges repeated along
     * the sides, and the centre repeated inside. Drawn clipped to the box.
     */
    public static void drawTiledFrame(Graphics g, int x, int y, int w, int h, Image tiles, int tileW, int tileH) {
        int right = x + w - tileW;
        int bottom = y + h - tileH;
        // The clip keeps repeated tiles inside the box when w or h is not a multiple of the tile
        // size. Afterwards the clip is set to the whole screen, not to the clip in place before
        // the call.
        g.setClip(x, y, w, h);
        for (int ty = y + tileH; ty < bottom; ty += tileH) {
            for (int tx = x + tileW; tx < right; tx += tileW) {
                g.drawRegion(tiles, tileW, tileH, tileW, tileH, 0, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
            g.drawRegion(tiles, 0, tileH, tileW, tileH, 0, x, ty, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(tiles, tileW << 1, tileH, tileW, tileH, 0, right, ty, Graphics.TOP | Graphics.LEFT);
        }
        for (int tx = x + tileW; tx < right; tx += tileW) {
            g.drawRegion(tiles, tileW, 0, tileW, tileH, 0, tx, y, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(tiles, tileW, tileH << 1, tileW, tileH, 0, tx, bottom, Graphics.TOP | Graphics.LEFT);
        }
        // The corners are drawn last, over any edge tiles that ran into them.
        g.drawRegion(tiles, 0, 0, tileW, tileH, 0, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(tiles, tileW << 1, 0, tileW, tileH, 0, right, y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(tiles, 0, tileH << 1, tileW, tileH, 0, x, bottom, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(tiles, tileW << 1, tileH << 1, tileW, tileH, 0, right, bottom, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /** Straight-line distance, rounded down: 30, 40 gives 50. */
    public static int distance(int dx, int dy) {
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /** 0 to n - 1. */
    public static int randomInt(int n) {
        // >>> 1 clears the sign bit, so the result is never negative. n must be positive.
        return (random.nextInt() >>> 1) % n;
    }

    /** Nine pad cells, n of them (at most nine) chosen at random and set to 1. */
    public static int[] randomPattern(int n) {
        int[] cells = new int[9];
        // Stopping at nine keeps an n above 9 from looping forever. A cell already lit is simply
        // drawn again.
        for (int lit = 0; lit < n && lit < 9;) {
            int cell = randomInt(9);
            if (cells[cell] == 0) {
                cells[cell] = 1;
                lit++;
            }
        }
        return cells;
    }

    /** The current date and time as a save name, for example "05-21 09:07". */
    public static String timestamp() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the + 1.
        return twoDigits(now.get(Calendar.MONTH) + 1) + "-" + twoDigits(now.get(Calendar.DAY_OF_MONTH)) + " "
                + twoDigits(now.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(now.get(Calendar.MINUTE));
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
