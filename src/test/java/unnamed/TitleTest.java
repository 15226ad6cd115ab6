package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 3 to 6 at the title screen, in order on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    private static GameCanvas canvas;
    private static TitleScreen title;

    @BeforeClass
    public static void boot() {
        canvas = Emulator.startGame();
        title = (TitleScreen) canvas.scene;
    }

    private static int selected() {
        return (Integer) Emulator.field(TitleScreen.class, "selectedIndex");
    }

    /** Moves the menu to entry i with the right key. */
    private static void select(int i) {
        while (selected() != i) {
            Emulator.key(canvas, -4);
        }
    }

    @Test
    public void job3ShuttersOpenThenAnyKeyShowsTheMenuThatWraps() {
        Emulator.waitFor(() -> (Byte) Emulator.field(title, "state") == 1, 5000);
        Emulator.key(canvas, 55);
        assertEquals((byte) 2, Emulator.field(title, "state"));
        assertEquals(0, selected());
        Emulator.key(canvas, -3);
        assertEquals(5, selected());
        Emulator.key(canvas, -4);
        assertEquals(0, selected());
    }

    @Test
    public void job4HelpShowsADialogThatTheBackKeyCloses() {
        select(2);
        Emulator.key(canvas, -5);
        Emulator.waitFor(() -> Emulator.field(canvas, "dialogs") instanceof DialogBox, 2000);
        Emulator.key(canvas, -7);
        Emulator.waitFor(() -> Emulator.field(canvas, "dialogs") == null, 2000);
        assertEquals((byte) 2, Emulator.field(title, "state"));
    }

    @Test
    public void job5SettingsChangeSoundAndSpeedAndKeepThemInTheRecord() throws Exception {
        select(4);
        Emulator.key(canvas, -5);
        Emulator.waitFor(() -> Emulator.field(title, "settingsMenu") != null, 2000);
        ListMenu menu = (ListMenu) Emulator.field(title, "settingsMenu");
        String[] labels = (String[]) Emulator.field(menu, "items");
        assertTrue(GameScreen.isAudioOn());
        Emulator.key(canvas, -5);
        assertFalse(GameScreen.isAudioOn());
        assertEquals("声音已关", labels[0]);
        byte speed = GameScreen.getWalkSpeed();
        Emulator.key(canvas, -2);
        Emulator.key(canvas, -5);
        assertEquals((speed + 1) % 3, GameScreen.getWalkSpeed());
        // the settings record as a new start reads it
        byte[] saved = GameScreen.settings.clone();
        GameScreen.settings = new byte[] {17, 0, 0, 0, 0, 0};
        RecordStoreManager.openWithMinRecords("grlb_", 1);
        DataInputStream in = RecordStoreManager.readRecordStream(1);
        GameScreen.loadSettings(in);
        RecordStoreManager.closeStore();
        assertEquals(new String(saved), new String(GameScreen.settings));
        Emulator.key(canvas, -7);
        Emulator.waitFor(() -> Emulator.field(title, "settingsMenu") == null, 2000);
        assertNull(Emulator.field(canvas, "dialogs"));
    }

    @Test
    public void job6ExitAsksFirstNoStaysYesEnds() {
        select(5);
        Emulator.key(canvas, -5);
        Emulator.waitFor(() -> Emulator.field(canvas, "dialogs") instanceof DialogBox, 2000);
        Emulator.key(canvas, -7);
        Emulator.waitFor(() -> Emulator.field(canvas, "dialogs") == null, 2000);
        assertTrue((Boolean) Emulator.field(canvas, "running"));
        Emulator.key(canvas, -5);
        Emulator.waitFor(() -> Emulator.field(canvas, "dialogs") instanceof DialogBox, 2000);
        Emulator.key(canvas, -5);
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != gm2010.getInstance(), 3000);
        assertNotNull(canvas);
    }
}
