package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import base.GameMIDlet;

/** Jobs 23 and 24: pause and resume when the screen is hidden, and the music tracks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMusicTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void boot() {
        canvas = Emulator.startGame();
    }

    private static Player player() {
        // player is a static field of MidiPlayer, read by reflection. It is null while no music
        // plays.
        return (Player) Emulator.field(MidiPlayer.class, "player");
    }

    /** Hides the canvas behind another screen and shows it again, as a call would. */
    private static void hideAndShow(Screen scene) {
        // Making another screen current hides the canvas.
        GameMIDlet.display.setCurrent(new Form("call"));
        Emulator.waitFor(() -> (Boolean) Emulator.field(scene, "paused"), 2000);
        // While hidden, the player is stopped but kept ready, which is the PREFETCHED state.
        assertEquals(Player.PREFETCHED, player().getState());
        GameMIDlet.display.setCurrent(canvas);
        // The canvas is current again but still paused, and its pause dialog waits for a key.
        Emulator.waitFor(() -> (Boolean) Emulator.field(canvas, "paused") && GameMIDlet.display.getCurrent() == canvas, 2000);
        assertNotNull(Emulator.field(canvas, "pauseDialog"));
        Emulator.key(canvas, 51);
        assertFalse((Boolean) Emulator.field(canvas, "paused"));
        assertFalse((Boolean) Emulator.field(scene, "paused"));
        // The key resumes both the canvas and the scene, and the music starts again.
        assertEquals(Player.STARTED, player().getState());
        assertTrue(canvas.scene == scene);
    }

    /**
     * The pause dialog is built only once the licence is validated (gm2010.zz() false). The stand-in
     * never validates, so this test drops the checker the way gm2010 does for a valid licence.
     */
    @Test
    public void job23HidingPausesTheTitleAndTheGameAndAnyKeyResumes() throws Exception {
        java.lang.reflect.Field checker = gm2010.class.getDeclaredField("checker");
        checker.setAccessible(true);
        checker.set(gm2010.getInstance(), null);
        Emulator.waitFor(() -> player() != null, 3000);
        // Track 0 plays on the title.
        assertEquals((byte) 0, Emulator.field(GameScreen.class, "musicId"));
        hideAndShow(canvas.scene);
        // The same steps are run again for a game screen.
        hideAndShow(Emulator.newGame(canvas));
    }

    @Test
    public void job24MapTrackAndTheSoundSettingStopsAndRestartsIt() {
        // Track 1 is the map's track.
        Emulator.waitFor(() -> (Byte) Emulator.field(GameScreen.class, "musicId") == 1 && player() != null, 5000);
        GameScreen.setAudio(false, false);
        assertFalse(GameScreen.isAudioOn());
        // Turning sound off releases the player.
        assertNull(player());
        GameScreen.setAudio(true, false);
        // Turning sound back on restarts the same map track.
        assertEquals((byte) 1, Emulator.field(GameScreen.class, "musicId"));
        assertNotNull(player());
    }
}
