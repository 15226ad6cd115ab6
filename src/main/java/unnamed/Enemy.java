package unnamed;

import java.io.DataInputStream;

/**
 * An enemy in battle, built from its definition in /enemy.dat. That file is a ResourceIndex file
 * keyed by the enemy type ("0" to "255"); each record holds 22 strings, numbers in decimal:
 * <pre>
 * [0]       name
 * [1]       look: sprite set r&lt;look&gt;, in battle and on the map (addEnemy)
 * [2]       max hp
 * [3]       attack
 * [4]       defense
 * [5]       speed
 * [6]       escape resist, taken off the party's escape chance
 * [7]       experience for beating it
 * [8..13]   skill ids, 0 for none; the first must be set
 * [14..16]  dropped item ids, 0 for none
 * [17..19]  drop chance in percent of each of those items
 * [20]      unused
 * [21]      walking speed on the map (addEnemy), a divisor of 16
 * </pre>
 */
public class Enemy extends Character {

	public static ResourceIndex definitions;

	public short[] dropItems;

	public byte[] dropRates;

	public Enemy(int id, String[] definition, byte column, byte row) {
		// The look field is parsed as a byte, so it must lie in -128 to 127.
		super(id, definition[0], Byte.parseByte(definition[1]), column, row, (byte) 1, (byte) 2, false);
		// An enemy starts at full hp.
		this.hp = this.baseMaxHp = Short.parseShort(definition[2]);
		this.baseAttack = Short.parseShort(definition[3]);
		this.baseDefense = Short.parseShort(definition[4]);
		this.baseSpeed = Short.parseShort(definition[5]);
		this.escapeResist = Short.parseShort(definition[6]);
		this.exp = Short.parseShort(definition[7]);
		this.skills = new short[6];
		for (int i = 0; i < this.skills.length; i++) {
			// Every field is parsed as decimal. A malformed one throws NumberFormatException out
			// of the constructor.
			this.skills[i] = Short.parseShort(definition[8 + i]);
		}
		this.dropItems = new short[3];
		this.dropRates = new byte[3];
		for (int i = 0; i < 3; i++) {
			this.dropItems[i] = Short.parseShort(definition[14 + i]);
			// A drop chance is held in a byte, so it must lie in -128 to 127.
			this.dropRates[i] = Byte.parseByte(definition[17 + i]);
		}
	}

	public static void loadDefinitions() {
		// The definitions are read once and kept for later enemies.
		if (definitions == null) {
			definitions = new ResourceIndex("/enemy.dat");
		}
	}

	public void readData(DataInputStream in) {
	}
}
