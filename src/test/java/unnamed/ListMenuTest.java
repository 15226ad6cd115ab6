package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Taps on a list, ListMenu.onPointer: a tap selects the row under it and a second tap confirms it; a row with no item takes no tap. */
public class ListMenuTest {
    @BeforeClass
    public static void device() {
        Emulator.start("unnamed.gm2010"); // the device behind the font and images
        GameCanvas.screenWidth = 240; // as the game's canvas sets them
        GameCanvas.screenHeight = 320;
    }

    /** Draws the list once, which places its rows. */
    private static ListMenu drawn(ListMenu menu) {
        menu.animateFrame = false;
        menu.drawContent(Image.createImage(240, 320).getGraphics());
        return menu;
    }

    @Test
    public void onAListScrolledDownASecondTapOnARowConfirmsIt() {
        // 4 rows from y 5, 19 px apart; after five steps down they show c to f
        ListMenu menu = drawn(new ListMenu(0, 0, 200, 88, new String[] {"a", "b", "c", "d", "e", "f"}, null, null));
        for (int i = 0; i < 5; i++) {
            menu.handleKey(2);
            menu.handleKey(0);
        }
        // y 45 lies in the third shown row (5 + 2 * 19 = 43 to 62), which holds e at index 4. The
        // first tap only selects it, and the second confirms it.
        assertFalse(menu.onPointer(20, 45));
        assertEquals(4, menu.getSelected());
        assertTrue(menu.onPointer(20, 45));
    }

    @Test
    public void theSlotsLeftByAHeaderLineTakeNoTap() {
        // the title's settings list: a header and two items in three rows, centred on screen
        ListMenu menu = drawn(new ListMenu(200, 3, "设置", new String[] {"a", "b"}, null));
        // y 2 falls in a slot that holds no item, so the tap neither confirms nor moves the
        // selection off 0.
        assertFalse(menu.onPointer(menu.x + 10, 2));
        assertEquals(0, menu.getSelected());
    }
}
