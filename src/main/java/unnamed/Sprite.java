/*
 * Loads sprites built from rectangular regions of sheet images, and draws them frame by frame.
 * readSprites parses a .dat stream in three parts: the sheets it names, each a .frg file holding a
 * region table followed by PNG data; a pool of frames with bounds and parts; and named sprites
 * that pick frames from the pool by id. Results go to the static caches or to a caller's
 * ObjectCache. Sprites from one load share their images, region tables, part arrays and bounds
 * arrays, so copySprite duplicates the bounds before flipped mirrors them.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    /**
     * loadedNames marks .dat files already read into spriteCache. imageCache and frameCache map
     * sheet names to their decoded image and region table. All four caches are static and last
     * until clearCache.
     */
    private static ObjectCache loadedNames = new ObjectCache();
    private static ObjectCache spriteCache = new ObjectCache();
    private static ObjectCache imageCache = new ObjectCache();
    private static ObjectCache frameCache = new ObjectCache();
    private Image[] images;
    // per sheet: packed regions, 5 bytes each (height, width, source x, source y after a leading byte)
    private byte[][] regionData;
    // per frame: parts of [sheet index, region offset low, region offset high, x, y]
    private byte[][][] frames;
    // per frame: left, right, top, bottom bounds
    private byte[][] frameOffsets;
    /**
     * This value is passed straight to drawRegion, where 2 is the MIDP mirror transform. drawFrame
     * and getWidth also flip x positions when it is 2.
     */
    private int transform = 0;
    public byte frameIndex;
    public byte frameCount;
    public static Class resourceClass;

    public Sprite() {
    }

    /**
     * These arrays are only sized here, and readSprites fills them in.
     */
    private Sprite(byte count) {
        this.frameCount = count;
        this.frames = new byte[count][][];
        this.frameOffsets = new byte[count][];
    }

    /**
     * Only the bounds are copied deeply, so the copy can be mirrored without changing other
     * sprites. Images, regions and frames stay shared, and transform starts at 0. A null source
     * returns null.
     */
    private static Sprite copySprite(Sprite source) {
        if (source == null) {
            return null;
        } else {
            Sprite copy = new Sprite();
            copy.images = source.images;
            copy.regionData = source.regionData;
            copy.frames = source.frames;
            copy.frameOffsets = new byte[source.frameOffsets.length][];

            for (int i = 0; i < copy.frameOffsets.length; ++i) {
                copy.frameOffsets[i] = new byte[source.frameOffsets[i].length];
                System.arraycopy(source.frameOffsets[i], 0, copy.frameOffsets[i], 0, source.frameOffsets[i].length);
            }

            copy.frameCount = source.frameCount;
            return copy;
        }
    }

    /**
     * With copy true, the result is a new Sprite that shares every array with the cached one,
     * bounds included, but has its own frameIndex. With copy false, the cached instance itself is
     * returned. An uncached name gives null.
     */
    public static Sprite getSprite(String name, boolean copy) {
        Sprite image1 = (Sprite) spriteCache.get(name);
        if (copy) {
            if (image1 == null) {
                return null;
            } else {
                Sprite image = new Sprite();
                image.images = image1.images;
                image.regionData = image1.regionData;
                image.frames = image1.frames;
                image.frameOffsets = image1.frameOffsets;
                image.frameCount = image1.frameCount;
                image.transform = image1.transform;
                return image;
            }
        } else {
            return image1;
        }
    }

    /**
     * A null source reaches applyTransform and throws NullPointerException.
     */
    public static Sprite flipped(Sprite source, int mode) {
        Sprite sprite = copySprite(source);
        sprite.applyTransform(mode);
        return sprite;
    }

    /**
     * When target is null, a file is read at most once: loadedNames records it, and later calls
     * take the sprite from spriteCache. With a target, sprites go into target and the name is not
     * recorded. The getSprite call that follows still looks in spriteCache, so it finds only names
     * already cached there. Any exception is printed and gives null.
     */
    public static Sprite loadSprite(String name, ObjectCache target, boolean copy) {
        Sprite sprite = null;

        try {
            if (loadedNames.contains(name)) {
                sprite = getSprite(name, copy);
            } else {
                // Sprite files are read from "/sprite/<name>.dat" on the classpath of class Sprite,
                // which is looked up once and kept in resourceClass.
                DataInputStream in = new DataInputStream((resourceClass == null ? (resourceClass = Sprite.class) : resourceClass).getResourceAsStream("/sprite/" + name + ".dat"));
                readSprites(in, target);
                Gfx.closeQuietly(in);
                if (target == null) {
                    loadedNames.put(name, "");
                }

                sprite = getSprite(name, copy);
                System.out.println(123);
            }
        } catch (Exception ex) {
            System.out.println(name);
            ex.printStackTrace();
        }

        if (sprite == null) {
            System.out.println(name + " is null");
        }

        return sprite;
    }

    /**
     * Every sprite in the file goes into a new ObjectCache. spriteCache, loadedNames and the sheet
     * caches are left unchanged. Any exception gives null.
     */
    public static ObjectCache readSpriteSet(String name) {
        try {
            ObjectCache set = new ObjectCache();
            DataInputStream in = new DataInputStream((resourceClass == null ? (resourceClass = Sprite.class) : resourceClass).getResourceAsStream("/sprite/" + name + ".dat"));
            readSprites(in, set);
            Gfx.closeQuietly(in);
            return set;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Sprites already handed out keep their arrays and stay drawable.
     */
    public static void clearCache() {
        loadedNames.clear();
        imageCache.clear();
        frameCache.clear();
        spriteCache.clear();
        System.gc();
    }

    public final void nextFrame() {
        ++this.frameIndex;
        // frameIndex wraps to 0 at frameCount. skipFrame does not wrap, and drawFrame draws
        // nothing for any index at or past frames.length.
        this.frameIndex = this.frameIndex == this.frameCount ? 0 : this.frameIndex;
    }

    public final void skipFrame() {
        ++this.frameIndex;
    }

    // bounds holding the marker bytes 16, 126, -88, -11 report a fixed extent of 240
    public final int getLeft(int frame) {
        return this.frameOffsets[frame][0] == 16 && this.frameOffsets[frame][1] == 126 && this.frameOffsets[frame][2] == -88 && this.frameOffsets[frame][3] == -11 ? -240 : this.frameOffsets[frame][0];
    }

    public final int getRight(int frame) {
        return this.frameOffsets[frame][0] == 16 && this.frameOffsets[frame][1] == 126 && this.frameOffsets[frame][2] == -88 && this.frameOffsets[frame][3] == -11 ? 240 : this.frameOffsets[frame][1];
    }

    public final int getTop(int frame) {
        return this.frameOffsets[frame][0] == 16 && this.frameOffsets[frame][1] == 126 && this.frameOffsets[frame][2] == -88 && this.frameOffsets[frame][3] == -11 ? -240 : this.frameOffsets[frame][2];
    }

    public final int getBottom(int frame) {
        return this.frameOffsets[frame][0] == 16 && this.frameOffsets[frame][1] == 126 && this.frameOffsets[frame][2] == -88 && this.frameOffsets[frame][3] == -11 ? 240 : this.frameOffsets[frame][3];
    }

    /**
     * Mode 2 mirrors the bounds across x, as drawing does: left becomes the negated right and right
     * the negated left, so left -10 and right 6 become left -6 and right 10; top and bottom stay.
     * The transform is set to 2 whatever the mode.
     */
    private void applyTransform(int mode) {
        if (mode == 2) {
            for (int i = 0; i < this.frameOffsets.length; ++i) {
                byte left = this.frameOffsets[i][0];
                this.frameOffsets[i][0] = (byte) (-this.frameOffsets[i][1]);
                this.frameOffsets[i][1] = (byte) (-left);
            }
        }

        this.transform = 2;
    }

    public final void draw(int x, int y, Graphics g) {
        this.drawFrame(this.frameIndex, x, y, g);
    }

    /**
     * Each part holds a sheet index, a little-endian byte offset into that sheet's region table,
     * and an x and y relative to the anchor. The +1 skips the leading byte of the 5-byte record.
     */
    public final void drawFrame(int frame, int x, int y, Graphics g) {
        if (frame >= this.frames.length) {
            return;
        }

        byte[][] parts = this.frames[frame];
        int partCount = parts.length;

        for (int p = 0; p < partCount; ++p) {
            byte sheet = parts[p][0];
            byte[] regions = this.regionData[sheet];
            int offset = (parts[p][1] & 255 | (parts[p][2] & 255) << 8) + 1;
            int height = regions[offset++] & 255;
            int width = regions[offset++] & 255;
            int srcX = regions[offset++] & 255;
            int srcY = regions[offset] & 255;
            // When mirrored, x becomes -x - width so the part lands on the other side of the
            // anchor: x 4 with width 10 gives -14.
            int drawX = (this.transform == 2 ? -parts[p][3] - width : parts[p][3]) + x;
            int drawY = parts[p][4] + y;
            g.drawRegion(this.images[sheet], srcX, srcY, width, height, this.transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fills outImages and outRegions in parallel, at index i for names[i], from the caches when
     * possible, and caches anything newly read. In a .frg file, a count byte comes first, then
     * count*5 region bytes, and the rest of the stream is the PNG. An exception stops the loop and
     * leaves later slots unset.
     */
    public static void loadImages(String[] names, Image[] outImages, byte[][] outRegions) {
        try {
            for (int i = 0; i < names.length; ++i) {
                String name = names[i];
                if (frameCache.contains(name)) {
                    outRegions[i] = (byte[]) frameCache.get(name);
                    outImages[i] = (Image) imageCache.get(name);
                } else {
                    DataInputStream in = new DataInputStream((resourceClass == null ? (resourceClass = Sprite.class) : resourceClass).getResourceAsStream("/sprite/" + name + ".frg"));
                    outRegions[i] = new byte[in.readByte() * 5];
                    in.readFully(outRegions[i]);
                    byte[] png = new byte[in.available()];
                    in.readFully(png);
                    in.close();
                    outImages[i] = Image.createImage(png, 0, png.length);
                    frameCache.put(name, outRegions[i]);
                    imageCache.put(name, outImages[i]);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void readSprites(DataInputStream in, ObjectCache target) {
        try {
            byte sheetCount = in.readByte();
            Image[] sheetImages = new Image[sheetCount];
            byte[][] sheetRegions = new byte[sheetCount][];

            for (int i = 0; i < sheetCount; ++i) {
                // Each sheet record carries its own slot, which must be below sheetCount.
                byte slot = in.readByte();
                String sheetName = in.readUTF();
                if (frameCache.contains(sheetName)) {
                    sheetRegions[slot] = (byte[]) frameCache.get(sheetName);
                    sheetImages[slot] = (Image) imageCache.get(sheetName);
                } else {
                    DataInputStream frg = new DataInputStream((resourceClass == null ? (resourceClass = Sprite.class) : resourceClass).getResourceAsStream("/sprite/" + sheetName + ".frg"));
                    sheetRegions[slot] = new byte[frg.readByte() * 5];
                    frg.read(sheetRegions[slot]);
                    byte[] png = new byte[frg.available()];
                    frg.read(png);
                    frg.close();
                    sheetImages[slot] = Image.createImage(png, 0, png.length);
                    // Sheets loaded for a caller's target stay out of the shared caches.
                    if (target == null) {
                        frameCache.put(sheetName, sheetRegions[slot]);
                        if (sheetImages[slot] != null) {
                            imageCache.put(sheetName, sheetImages[slot]);
                        }
                    }
                }
            }

            // The frame count is read unsigned. Each frame record names its own id, which must be
            // below that count. Its bounds are left, right, top and bottom as signed bytes.
            int frameTotal = in.readByte() & 255;
            byte[][][] allFrames = new byte[frameTotal][][];
            byte[][] allOffsets = new byte[frameTotal][4];

            for (int i = 0; i < frameTotal; ++i) {
                int id = in.readByte() & 255;
                allOffsets[id][0] = in.readByte();
                allOffsets[id][1] = in.readByte();
                allOffsets[id][2] = in.readByte();
                allOffsets[id][3] = in.readByte();
                int partCount = in.readByte() & 255;
                allFrames[id] = new byte[partCount][5];

                for (int p = 0; p < partCount; ++p) {
                    allFrames[id][p][0] = in.readByte();
                    // The stream stores a region index, and multiplying by 5 turns it into a byte
                    // offset stored as low and high bytes. Index 60 gives offset 300, stored as 44
                    // and 1.
                    short regionOffset = (short) (in.readByte() * 5);
                    allFrames[id][p][1] = (byte) (regionOffset & 255);
                    allFrames[id][p][2] = (byte) (regionOffset >> 8);
                    allFrames[id][p][3] = in.readByte();
                    allFrames[id][p][4] = in.readByte();
                }
            }

            // Sprites that use the same frame id hold the same part and bounds arrays. Every
            // sprite in one file shares sheetImages and sheetRegions.
            byte spriteCount = in.readByte();

            for (int i = 0; i < spriteCount; ++i) {
                String spriteName = in.readUTF();
                byte length = in.readByte();
                Sprite sprite = new Sprite(length);

                for (int f = 0; f < length; ++f) {
                    int id = in.readByte() & 255;
                    sprite.frames[f] = allFrames[id];
                    sprite.frameOffsets[f] = allOffsets[id];
                }

                sprite.images = sheetImages;
                sprite.regionData = sheetRegions;
                if (target == null) {
                    spriteCache.put(spriteName, sprite);
                } else {
                    target.put(spriteName, sprite);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gives the width across all frames. The offset +2 points at each region's width byte. Because
     * min and max start at 0, the anchor always lies inside the span: parts covering 2..12 and
     * -5..3 give 5 + 12 = 17.
     */
    public final int getWidth() {
        int min = 0;
        int max = 0;

        for (int f = 0; f < this.frames.length; ++f) {
            byte[][] parts = this.frames[f];
            int partCount = parts.length;

            for (int p = 0; p < partCount; ++p) {
                byte sheet = parts[p][0];
                byte[] regions = this.regionData[sheet];
                int offset = (parts[p][1] & 255 | (parts[p][2] & 255) << 8) + 1 + 1;
                int size = regions[offset] & 255;
                int start = this.transform == 2 ? -parts[p][3] - size : parts[p][3];
                if (start < min) {
                    min = start;
                }

                if (start + size > max) {
                    max = start + size;
                }
            }
        }

        return -min + max;
    }
}
