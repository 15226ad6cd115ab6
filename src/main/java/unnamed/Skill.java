package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Skill definitions read from /skill.dat and stored by id in a static table.
 * <p>
 * Layout of /skill.dat (big-endian, as DataInputStream reads it):
 * <pre>
 * u8    count
 * count records of:
 *   short id
 *   UTF   name
 *   byte  kind          0 offensive (enemy side), otherwise support (own side)
 *   byte  targetType    0 one target, 1 whole side with one animation, 2 whole side, one animation each
 *   byte  moveType      1 steps up to the target, 0 casts in place
 *   byte  animationId   0 none (damage on the caster's frames), otherwise sprite "skill" + animationId
 *   short mpCost
 *   short power         damage bonus, or the amount healed
 *   short hitBonus      percent added to the caster's agility
 *   byte  statusEffect  status given (0 none)
 *   int   duration      ms the status lasts
 * </pre>
 * The animation sprite is /sprite/skill&lt;animationId&gt;.dat holding a sprite of the same name.
 */
public class Skill {

	/**
	 * Filled by loadAll; empty until it runs.
	 */
	public static IntHashTable table = new IntHashTable();

	public short id;

	public String name;

	public byte kind;

	public byte targetType;

	public byte moveType;

	public byte animationId;

	public short mpCost;

	public short power;

	public short hitBonus;

	public byte statusEffect;

	public int duration;

	/**
	 * The animation of the current use, set by startAnimation.
	 */
	public Sprite animation;

	private Skill(DataInputStream in) throws IOException {
		this.id = in.readShort();
		this.name = in.readUTF();
		this.kind = in.readByte();
		this.targetType = in.readByte();
		this.moveType = in.readByte();
		this.animationId = in.readByte();
		this.mpCost = in.readShort();
		this.power = in.readShort();
		this.hitBonus = in.readShort();
		this.statusEffect = in.readByte();
		this.duration = in.readInt();
	}

	public static void loadAll() {
		DataInputStream in = null;
		try {
			in = new DataInputStream(Skill.class.getResourceAsStream("/skill.dat"));
			// Read unsigned, so up to 255 records.
			int total = in.readByte() & 0xff;
			for (int i = 0; i < total; i++) {
				Skill skill = new Skill(in);
				table.put(skill.id, skill);
			}
		} catch (Exception e) {
			// A read error keeps the skills already stored; the rest stay unknown to getById.
			e.printStackTrace();
		}
		Gfx.closeQuietly(in);
	}

	public static int getCount() {
		return table.count;
	}

	/**
	 * Returns null for an unknown id.
	 */
	public static Skill getById(int id) {
		return (Skill) table.get(id);
	}

	/**
	 * Gives the animation its own copy at frame 0, so each use plays from the start.
	 */
	public final void startAnimation() {
		// Only the frame index is per use; frames and bounds stay shared with the cached sprite.
		this.animation = Sprite.loadSprite("skill" + this.animationId, null, true);
	}

	/**
	 * Advances the animation without wrapping, so it ends at frameCount.
	 */
	public final void nextFrame() {
		this.animation.skipFrame();
	}

	/**
	 * Whether the bounds of the animation's current frame, drawn at x, y, cover the target's
	 * centre one tile up, the point Character also tests a caster's frame against.
	 */
	public final boolean hits(int x, int y, Character target) {
		int f = this.animation.frameIndex;
		int tx = target.pixelX();
		// The tested point is one tile above the target's pixel position.
		int ty = target.pixelY() - GameMap.tileHeight;
		// Left and top are inclusive, right and bottom exclusive: left -8 and right 8 at x 100
		// cover tx 92 to 107.
		return x + this.animation.getLeft(f) <= tx && x + this.animation.getRight(f) > tx
				&& y + this.animation.getTop(f) <= ty && y + this.animation.getBottom(f) > ty;
	}
}
