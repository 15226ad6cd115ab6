package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 15 (save to slots 1-3, load in the game, Continue at the title after a restart) and job 17
 * (return to the title), in order on one game, with the record layout round trip and the overwrite prompt.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    private static GameCanvas canvas;
    private static GameScreen game;
    /**
     * This is set by the load test and compared again after the restart at the title.
     */
    private static String saved;

    @BeforeClass
    public static void boot() {
        canvas = Emulator.startGame();
        game = Emulator.newGame(canvas);
    }

    /** From the map: menu, commands page, system choice, then its entry (0 save, 1 load, 3 title). */
    private static void system(int entry) {
        Emulator.openMenu(canvas);
        Emulator.key(canvas, 51);
        Emulator.key(canvas, -5);
        Emulator.waitFor(() -> Emulator.top(canvas) instanceof ListMenu, 2000);
        for (int i = 0; i < entry; i++) {
            Emulator.key(canvas, -2);
        }
        Emulator.key(canvas, -5);
    }

    /** In the slot list that save or load shows, picks slot i (0 to 2). */
    private static void slot(int i) {
        Emulator.waitFor(() -> Emulator.top(canvas) instanceof ListMenu, 2000);
        for (int k = 0; k < i; k++) {
            Emulator.key(canvas, -2);
        }
        Emulator.key(canvas, -5);
    }

    /** Confirms (fire) or declines (back) the dialog on top, then closes the menu. */
    private static void answer(int key) {
        Emulator.waitFor(() -> Emulator.top(canvas) instanceof DialogBox, 2000);
        Emulator.key(canvas, key);
        Emulator.waitFor(() -> Emulator.top(canvas) instanceof MainMenu, 2000);
        Emulator.key(canvas, -7); // closing starts a fade that takes no keys
        // The next key is only sent once the fade is over, so it is not lost.
        Emulator.waitFor(() -> Emulator.top(canvas) == null && (Integer) Emulator.field(game, "fadeState") == 0, 2000);
    }

    /** Money as record 1 of slot i holds it: version 2, map id, 256 flags, then the item counts. */
    private static int savedMoney(int i) throws Exception {
        // Slot i is stored as "grlb_" + i. Opening with false does not create the store, so a
        // missing slot throws.
        RecordStore store = RecordStore.openRecordStore("grlb_" + i, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The version is 2 and the map id is 1.
        assertEquals(2, in.readByte());
        assertEquals(1, in.readByte());
        // 256 bytes of flags come before the first item count, which is the money.
        in.skipBytes(256);
        return in.readInt();
    }

    /** What a save keeps: map, leader position, members, items, gear, flags, opened chests. */
    private static String state(GameScreen g) {
        StringBuilder s = new StringBuilder("map " + Emulator.field(g, "currentMapId"));
        s.append(" at ").append(g.party[0].column).append(',').append(g.party[0].row);
        for (int i = 0; i < g.partySize; i++) {
            PartyMember m = g.party[i];
            s.append(" member ").append(m.id).append(m.name).append(" level ").append(m.level).append(" hp ").append(m.hp);
        }
        return s + " items " + Arrays.toString(g.itemCounts) + " gear " + Arrays.toString(g.equipSlots)
                + " flags " + Arrays.toString(g.flags) + " chests " + Arrays.toString((int[]) Emulator.field(g, "eventFlags"));
    }

    private static void waitForChestOpened() {
        // Loading counts as finished once a GameScreen with its map shows the chest at (16, 6)
        // opened.
        Emulator.waitFor(() -> canvas.scene instanceof GameScreen && ((GameScreen) canvas.scene).map != null
                && GameMap.getTile(16, 6) == ((GameScreen) canvas.scene).map.openedTile, 10000);
    }

    @Test
    public void aJob15SaveWritesSlot1AndNamesItWithTheTime() throws Exception {
        system(0);
        slot(0);
        answer(-5); // "saved"
        assertEquals(0, GameScreen.saveSlot);
        assertEquals(1, GameScreen.settings[1]);
        // The slot name has the form "MM-dd HH:mm", two digits each.
        assertTrue(GameScreen.saveNames[0], GameScreen.saveNames[0].matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // A new game starts with 0 money.
        assertEquals(0, savedMoney(0));
    }

    @Test
    public void bSavingOverAUsedSlotAsksFirstBackKeepsTheOldRecord() throws Exception {
        // The money is changed so that an overwrite would show in the record.
        game.itemCounts[0] = 123;
        system(0);
        slot(0);
        // Back declines the overwrite, so the record keeps 0.
        answer(-7);
        assertEquals(0, savedMoney(0));
        system(0);
        slot(0);
        Emulator.waitFor(() -> Emulator.top(canvas) instanceof DialogBox, 2000);
        // Fire agrees to the overwrite, and answer then closes the "saved" message.
        Emulator.key(canvas, -5);
        answer(-5);
        assertEquals(123, savedMoney(0));
    }

    @Test
    public void cJob15LoadInTheGameGivesBackWhatSlot2Saved() throws Exception {
        PartyMember second = new PartyMember((byte) 2, "钟灵", (byte) 2, new short[] {0, 3, 4, 0, 5, 12, 1}, false);
        ((byte[]) Emulator.field(game, "partyIds"))[1] = 2;
        game.party[1] = second;
        game.partySize = 2;
        Field chests = GameScreen.class.getDeclaredField("eventFlags");
        chests.setAccessible(true);
        // This is 0x01100601 = 17827329: map 1 in the top byte, then x 16, y 6, and 1.
        chests.set(game, new int[] {1 << 24 | 16 << 16 | 6 << 8 | 1}); // map 1, chest at (16, 6), opened
        game.itemCounts[1] = 3;
        game.equipSlots[0] = 10;
        game.flags[5] = 7;
        // Left moves the leader to column 7, so a load has to restore that position.
        Emulator.key(canvas, -3);
        Emulator.waitFor(() -> game.party[0].column == 7 && game.party[0].state == 0, 2000);
        saved = state(game);
        system(0);
        slot(1);
        answer(-5);
        // Right steps back to column 8, away from the saved spot.
        Emulator.key(canvas, -4);
        Emulator.waitFor(() -> game.party[0].column == 8, 2000);
        // Everything saved is cleared so that only the load can bring it back.
        game.itemCounts[1] = 0;
        game.equipSlots[0] = 0;
        game.flags[5] = 0;
        system(1);
        slot(1);
        waitForChestOpened();
        assertEquals(saved, state(game));
        assertEquals(2, game.party[1].id);
    }

    @Test
    public void dJob17ReturnToTitleAsksFirst() {
        system(3);
        answer(-7);
        // Declining keeps the game running.
        assertTrue(canvas.scene == game);
        system(3);
        Emulator.waitFor(() -> Emulator.top(canvas) instanceof DialogBox, 2000);
        Emulator.key(canvas, -5);
        Emulator.waitFor(() -> canvas.scene instanceof TitleScreen, 5000);
    }

    @Test
    public void eJob15ContinueAtTheTitleAfterARestartListsTheSlotsAndLoadsOne() {
        String[] names = GameScreen.saveNames;
        // Static settings are reset as on a fresh start, and then read back from the store as the
        // game reads them when it starts.
        GameScreen.settings = new byte[] {17, 0, 0, 0, 0, 0};
        GameScreen.saveNames = new String[] {"无", "无", "无"};
        GameScreen.saveSlot = -1;
        RecordStoreManager.openWithMinRecords("grlb_", 1); // as base.GameMIDlet.old_init starts the game
        GameScreen.loadSettings(RecordStoreManager.readRecordStream(1));
        RecordStoreManager.closeStore();
        TitleScreen title = (TitleScreen) canvas.scene;
        // Keys are only pressed once the title reaches state 1.
        Emulator.waitFor(() -> (Byte) Emulator.field(title, "state") == 1, 5000);
        Emulator.key(canvas, 55);
        // Right is pressed until entry 1 is selected.
        while ((Integer) Emulator.field(TitleScreen.class, "selectedIndex") != 1) {
            Emulator.key(canvas, -4);
        }
        Emulator.key(canvas, -5);
        slot(1);
        // The slot names were read back from the record, not kept in memory.
        assertArrayEquals(names, GameScreen.saveNames);
        waitForChestOpened();
        // The loaded game matches the state the load test saved to slot 2.
        assertEquals(saved, state((GameScreen) canvas.scene));
    }
}
