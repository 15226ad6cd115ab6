package unnamed;

import java.io.DataInputStream;

/**
 * A member of the party. A new member starts at level 1 from its first row of /role&lt;id&gt;.dat
 * (GameScreen.loadSkillRow) and learns the row's skill. A saved member is read from record 2 + id
 * of its save slot, in the order Character.save writes it:
 * <pre>
 * byte  id, byte roleId, UTF name, byte level, byte grade
 * short baseMaxHp, hp, baseMaxMp, mp, baseAttack, baseDefense, baseSpeed, exp
 * byte  column, row, direction, faceId
 * short skill ids, 10 of them (0 for an empty slot)
 * </pre>
 * Fields declared here would be initialised after readData has run, so there are none.
 */
public class PartyMember extends Character {

	public PartyMember(byte id, String name, byte roleId, short[] levelRow, boolean loadFrames) {
		super(id, name, roleId, (byte) 0, (byte) 0, (byte) 1, (byte) 0, loadFrames);
		this.level = 1;
		// Ten slots, matching the ten skill ids a save holds.
		this.skills = new short[10];
		applyLevelRow(levelRow);
		// The row's last entry holds the skill learned at level 1.
		learnSkill(levelRow[levelRow.length - 1]);
	}

	public PartyMember(DataInputStream in, boolean loadFrames) {
		super(in, loadFrames);
	}

	public void readData(DataInputStream in) {
		// Runs from the super constructor, before any field of this class would be initialised.
		load(in);
	}
}
