package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tile map read from /map/&lt;id&gt;.dat, used both for exploration (with its host screen, whose
 * camera scrollTo moves) and as a battle arena. The tile codes are static so that actors can test
 * blocking through GameMap.tiles.
 * <p>
 * Layout of /map/&lt;id&gt;.dat (big-endian, as DataInputStream reads it):
 * <pre>
 * UTF   name          title shown by the map name band (may be "")
 * UTF   tile image    path of a PNG of 16x16 tiles, left to right, then top to bottom
 * u8    mapWidth      columns
 * u8    mapHeight     rows
 * byte  openedTile    tile code of an opened chest
 * byte  defaultTile   tile code restoreTile puts back
 * mapWidth * mapHeight bytes: tile codes, row by row; a negative code is blocked, and the tile
 *       drawn is code &amp; 0x7F
 * </pre>
 */
public class GameMap {

	public static int tileWidth = 16;

	public static int tileHeight = 16;

	public static int halfTileWidth = 8;

	public static int halfTileHeight = 8;

	/**
	 * Offset the battle code adds to animation positions; 0, as actors and tiles are drawn at the
	 * camera position alone.
	 */
	public static int originX;

	public static int originY;

	/**
	 * Tile codes of the current map, [row][column].
	 */
	public static byte[][] tiles;

	public int mapWidth;

	public int mapHeight;

	public int pixelWidth;

	public int pixelHeight;

	public String name;

	public byte openedTile;

	public byte defaultTile;

	public boolean animationEnabled = true;

	/**
	 * Graphics of the battle ring menu; set on battle maps only.
	 */
	public Cursor battleRing;

	private GameScreen host;

	private Image tileImage;

	private int viewX;

	private int viewY;

	private int viewWidth = GameCanvas.screenWidth;

	private int viewHeight = GameCanvas.screenHeight;

	public GameMap(String id, GameScreen host) {
		this.host = host;
		DataInputStream in = null;
		try {
			in = new DataInputStream(GameMap.class.getResourceAsStream("/map/" + id + ".dat"));
			this.name = in.readUTF();
			this.tileImage = Gfx.loadImage(in.readUTF());
			// Masking with 0xff reads the sizes as 0 to 255 rather than negative.
			this.mapWidth = in.readByte() & 0xff;
			this.mapHeight = in.readByte() & 0xff;
			this.openedTile = in.readByte();
			this.defaultTile = in.readByte();
			// tiles is static, so loading any map, including a battle arena, replaces the tiles
			// every other map reads.
			tiles = new byte[this.mapHeight][this.mapWidth];
			for (int row = 0; row < this.mapHeight; row++) {
				in.readFully(tiles[row]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The stream is closed whether or not the read succeeded. A null stream is skipped.
		Gfx.closeQuietly(in);
		this.pixelWidth = this.mapWidth * tileWidth;
		this.pixelHeight = this.mapHeight * tileHeight;
	}

	/**
	 * A battle arena: the same file, no host, and the ring menu graphics (Cursor layout 0).
	 */
	public GameMap(byte id) {
		// The byte is turned into a decimal string, so arena 3 reads /map/3.dat.
		this(id + "", null);
		this.battleRing = new Cursor(0, null);
	}

	public static int getTile(int x, int y) {
		return tiles[y][x];
	}

	public final void setTile(int x, int y, byte tile) {
		tiles[y][x] = tile;
	}

	public final void setViewSize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
	}

	/**
	 * True when the view, with its left edge at x, lies wholly on the map (likewise for y).
	 */
	public final boolean isXInBounds(int x) {
		return x >= 0 && x + this.viewWidth <= this.pixelWidth;
	}

	public final boolean isYInBounds(int y) {
		return y >= 0 && y + this.viewHeight <= this.pixelHeight;
	}

	/**
	 * Moves the view, and the host's camera with it.
	 */
	public final void scrollTo(int x, int y) {
		this.viewX = x;
		this.viewY = y;
		if (this.host != null) {
			this.host.cameraX = x;
			this.host.cameraY = y;
		}
	}

	/**
	 * Draws the visible tiles, then the actors of Character.grid row by row, so lower actors
	 * overlap higher ones. Actors stand on the bottom of their tile and reach upwards, so two rows
	 * below the view are drawn too.
	 */
	public final void draw(Graphics g) {
		// A view that starts left of or above the map begins drawing at tile 0.
		int firstCol = this.viewX < 0 ? 0 : this.viewX / tileWidth;
		int firstRow = this.viewY < 0 ? 0 : this.viewY / tileHeight;
		// This can include one column past the last visible pixel, clamped to the map. With viewX
		// 0 and width 176, columns 0 to 11 are drawn.
		int lastCol = Math.min(this.mapWidth - 1, (this.viewX + this.viewWidth) / tileWidth);
		int lastRow = Math.min(this.mapHeight - 1, (this.viewY + this.viewHeight) / tileHeight);
		if (this.tileImage != null) {
			int sheetColumns = this.tileImage.getWidth() / tileWidth;
			for (int row = firstRow; row <= lastRow; row++) {
				for (int col = firstCol; col <= lastCol; col++) {
					// The mask drops the blocking bit, so a blocked tile is drawn like its code &
					// 0x7F.
					int index = tiles[row][col] & 0x7F;
					g.drawRegion(this.tileImage, index % sheetColumns * tileWidth, index / sheetColumns * tileHeight,
							tileWidth, tileHeight, 0, col * tileWidth - this.viewX, row * tileHeight - this.viewY,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		if (Character.grid != null) {
			// The two extra rows are the actors standing below the view that reach up into it.
			lastRow = Math.min(this.mapHeight - 1, lastRow + 2);
			for (int row = firstRow; row <= lastRow; row++) {
				for (int col = firstCol; col <= lastCol; col++) {
					// Character.grid must have at least the map's rows and columns.
					if (Character.grid[row][col] != null) {
						Character.grid[row][col].draw(g);
					}
				}
			}
		}
	}

	public final void drawBattleScene(Graphics g) {
		draw(g);
	}

	/**
	 * Called once per exploration frame; the tiles have no animation.
	 */
	public final void animate() {
	}

	/**
	 * Drops the tile image and the tile codes.
	 */
	public final void release() {
		this.tileImage = null;
		// This clears the static tiles, so getTile fails for every map until another map is
		// loaded.
		tiles = null;
	}

	/**
	 * The tiles to step on, one 4-neighbour step each, from the one after (sx, sy) to (tx, ty), as
	 * byte[] {x, y}. The shortest way over unblocked tiles is taken (the target itself may be
	 * blocked); with none, the path goes straight along x and then along y.
	 */
	public final TextLines findPath(int sx, int sy, int tx, int ty) {
		TextLines path = new TextLines();
		int size = this.mapWidth * this.mapHeight;
		// from[cell] is the cell it was reached from, plus 1, so 0 means not reached
		int[] from = new int[size];
		// Each cell is enqueued at most once, so size entries are enough. The array is reused
		// afterwards to hold the path.
		int[] queue = new int[size];
		int start = sy * this.mapWidth + sx;
		int target = ty * this.mapWidth + tx;
		int head = 0;
		int tail = 0;
		queue[tail++] = start;
		// The start marks itself as reached, which also ends the walk back.
		from[start] = start + 1;
		// The search is breadth first and stops once the target is reached, so the first way found
		// is a shortest one.
		while (head < tail && from[target] == 0) {
			int cell = queue[head++];
			int x = cell % this.mapWidth;
			int y = cell / this.mapWidth;
			for (int d = 0; d < 4; d++) {
				// d is 0 for up, 1 for down, 2 for left and 3 for right.
				int nx = x + (d == 2 ? -1 : d == 3 ? 1 : 0);
				int ny = y + (d == 0 ? -1 : d == 1 ? 1 : 0);
				if (nx < 0 || ny < 0 || nx >= this.mapWidth || ny >= this.mapHeight) {
					continue;
				}
				int next = ny * this.mapWidth + nx;
				// Only tiles being entered are tested for blocking, so a blocked start is still
				// searched from.
				if (from[next] == 0 && (tiles[ny][nx] >= 0 || next == target)) {
					from[next] = cell + 1;
					queue[tail++] = next;
				}
			}
		}
		if (from[target] != 0) {
			// Walks back from the target, then adds the cells in forward order.
			int count = 0;
			// The start is not part of the path, so when start equals target the path is empty.
			for (int cell = target; cell != start; cell = from[cell] - 1) {
				queue[count++] = cell;
			}
			for (int i = count - 1; i >= 0; i--) {
				path.add(new byte[] { (byte) (queue[i] % this.mapWidth), (byte) (queue[i] / this.mapWidth) });
			}
		} else {
			// The fallback ignores blocking and may cross blocked tiles.
			for (int x = sx; x != tx;) {
				x += x < tx ? 1 : -1;
				path.add(new byte[] { (byte) x, (byte) sy });
			}
			for (int y = sy; y != ty;) {
				y += y < ty ? 1 : -1;
				path.add(new byte[] { (byte) tx, (byte) y });
			}
		}
		return path;
	}
}
