package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The battle reach, Character.collidesWith, of a shipped battle frame mirrored as prepareBattle mirrors one (Sprite.flipped). */
public class ReachTest {
    /** A character placed on tile (x, y) as startBattle places the fighters. */
    private static Character at(int id, int x, int y) {
        Character c = new SwapPanel("", id, (byte) -1, (byte) x, (byte) y, (byte) 1, false);
        // refresh is called before collidesWith, as startBattle places fighters.
        c.refresh();
        return c;
    }

    @Test
    public void aMirroredFrameReachesBothSidesAtTheSameHeights() {
        Emulator.start("unnamed.gm2010"); // the device behind the sprite images
        Character.setMapModel(new GameMap("1", null));
        // r0_8 reaches 48 px to either side of the centre, from 32 px above to 16 px below the top of the tile
        Character attacker = at(100, 8, 8);
        attacker.currentAnim = Sprite.flipped((Sprite) Sprite.readSpriteSet("r0").get("r0_8"), 2);
        // (6, 8) is 32 px left of the centre, within the 48 px reach.
        assertTrue(attacker.collidesWith(at(101, 6, 8)));
        // (10, 9) is 32 px right and one tile lower, so its top is 16 px below, still in reach.
        assertTrue(attacker.collidesWith(at(102, 10, 9)));
        // (8, 10) is 32 px below, past the 16 px the frame reaches down.
        assertFalse(attacker.collidesWith(at(103, 8, 10)));
    }
}
