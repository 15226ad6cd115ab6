package unnamed;

import java.io.DataInputStream;

/**
 * A character added by a map script (addSwap, and addEnemy for the enemies seen on the map). It
 * can be talked to (type 1): faceTalker turns it to face the talker and keeps it from wandering off,
 * and closeTalk turns it back and lets it wander again.
 */
public class SwapPanel extends Character {

	private int savedFacing;

	private boolean savedWander;

	public SwapPanel(String name, int id, byte roleId, byte column, byte row, byte direction, boolean mirrored) {
		super(id, name, roleId, column, row, direction, (byte) 1, true);
		this.mirrored = mirrored;
	}

	/**
	 * Directions are 0 up, 1 down, 2 left, 3 right, so the talker's direction with its lowest bit
	 * flipped points back at the talker. During a step the facing is left alone, since the step
	 * moves along the facing.
	 */
	public void faceTalker(int talkerDirection) {
		// Facing and wander flag are saved before wander is switched off, so closeTalk restores
		// the pre-talk state; a second faceTalker before closeTalk would save the talk-time values
		// (wander false) instead.
		this.savedFacing = this.direction;
		this.savedWander = this.autoWander;
		this.autoWander = false;
		if (this.state != 10) {
			setDirection(talkerDirection ^ 1);
		}
	}

	public void closeTalk() {
		this.autoWander = this.savedWander;
		setDirection(this.savedFacing);
	}

	public void readData(DataInputStream in) {
	}
}
