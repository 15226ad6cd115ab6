package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the tile map: what stops a step (Character.canMoveTo) and where the camera may go. */
public class GameMapTest {
    /**
     * Ids start at 100 and grow with every put, so each character put on the map by any test gets
     * its own id.
     */
    private static int nextId = 100;

    @BeforeClass
    public static void device() {
        Emulator.start("unnamed.gm2010"); // the device behind fonts and images
    }

    /** A character without a look (-1) or one that others walk through (-2), put on the map. */
    private static Character put(int x, int y, int look) {
        Character c = new SwapPanel("", nextId++, (byte) look, (byte) x, (byte) y, (byte) 1, false);
        Character.addActor(c);
        return c;
    }

    private static boolean canMove(Character c, int direction) throws Exception {
        // canMoveTo is reached by reflection, and setAccessible lets the test call it whatever its
        // access is.
        Method m = Character.class.getDeclaredMethod("canMoveTo", int.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(c, direction);
    }

    @Test
    public void wallsChestsEdgesAndCharactersBlockGroundAndDoorsDoNot() throws Exception {
        Character.setMapModel(new GameMap("1", null));
        Character walker = put(8, 11, -1);
        assertFalse(canMove(walker, 1)); // the wall at (8, 12)
        assertTrue(canMove(walker, 0));
        assertTrue(canMove(put(15, 20, -1), 1)); // the door
        // The character on the right blocks direction 3. The one on the left has look -2, so it is
        // walked through and direction 2 stays open.
        put(9, 11, -1);
        put(7, 11, -2);
        assertFalse(canMove(walker, 3));
        assertTrue(canMove(walker, 2));
        Character.setMapModel(new GameMap("3", null)); // no walls: the map's own edges stop
        // With no walls, only the map's edges refuse these steps: up and left from (0, 0), down
        // and right from (14, 19).
        assertFalse(canMove(put(0, 0, -1), 0) || canMove(put(0, 0, -1), 2));
        assertFalse(canMove(put(14, 19, -1), 1) || canMove(put(14, 19, -1), 3));
    }

    @Test
    public void theCameraStaysWithinTheMap() {
        GameMap map = new GameMap("1", null); // 20 x 24 tiles of 16 px
        map.setViewSize(240, 320);
        // Map 1 is 20 tiles of 16 px, so 320 px wide. Camera x may run from 0 to 320 - 240 = 80,
        // and 2 px past either end is refused.
        assertTrue(map.isXInBounds(0) && map.isXInBounds(320 - 240));
        assertFalse(map.isXInBounds(-2) || map.isXInBounds(320 - 240 + 2));
        // Map 1 is 24 tiles of 16 px, so 384 px high. Camera y may run from 0 to 384 - 320 = 64.
        assertTrue(map.isYInBounds(0) && map.isYInBounds(384 - 320));
        assertFalse(map.isYInBounds(-2) || map.isYInBounds(384 - 320 + 2));
    }
}
