package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 7-12, 21 and 25 on the shipped maps 1 and 2 and their scripts, on one running game in the
 * order a player meets them (the first letter of each method keeps that order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    /**
     * The index is the direction, so ARROWS[d] presses the arrow for direction d.
     */
    private static final int[] ARROWS = { -1, -2, -3, -4 }; // directions 0 up, 1 down, 2 left, 3 right
    private static GameCanvas canvas;
    private static GameScreen game;

    @BeforeClass
    public static void boot() {
        canvas = Emulator.startGame();
        game = Emulator.newGame(canvas);
    }

    private static Character leader() {
        return game.party[0];
    }

    private static String at() {
        return leader().column + "," + leader().row;
    }

    /** Presses the arrow of direction d and waits until the leader stands again. */
    private static void step(int d) {
        Emulator.key(canvas, ARROWS[d]);
        // State 0 means the leader is standing. Each step waits at most 2 s.
        Emulator.waitFor(() -> leader().state == 0, 2000);
    }

    /** Walks along x, then along y (a character in the way is waited for). */
    private static void walkTo(int x, int y) {
        // The 300-press cap makes a path that never arrives end in the assertion instead of
        // hanging.
        for (int i = 0; i < 300 && !at().equals(x + "," + y); i++) {
            // The leader goes right or left until the column matches, then down or up.
            step(leader().column != x ? (leader().column < x ? 3 : 2) : leader().row < y ? 1 : 0);
        }
        assertEquals(x + "," + y, at());
    }

    /** Steps onto the door below (a press may only turn first) and waits until the next map is set up. */
    private static void takeDoor(int mapId) {
        // Down is pressed at most 3 times, and the loop stops as soon as the row changes.
        for (int row = leader().row, i = 0; i < 3 && leader().row == row; i++) {
            step(1);
        }
        Emulator.waitFor(() -> (Byte) Emulator.field(game, "currentMapId") == mapId && !game.playerReady, 5000);
    }

    /** Goes up to the character, faces it and presses 5 until its box shows. */
    private static DialogBox talkTo(int id) {
        Character c = Character.findById(id);
        for (int i = 0; i < 300 && !(Emulator.top(canvas) instanceof DialogBox); i++) {
            int dx = c.column - leader().column;
            int dy = c.row - leader().row;
            // The leader steps along the larger gap first, taking x when the two are equal.
            step(dx != 0 && Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 3 : 2) : dy > 0 ? 1 : 0);
            int d = leader().direction;
            // Fire is pressed only when the character is exactly one tile ahead in the facing
            // direction (0 up, 1 down, 2 left, 3 right) and its state is not 10.
            if (c.state != 10 && c.column - leader().column == (d == 2 ? -1 : d == 3 ? 1 : 0)
                    && c.row - leader().row == (d == 0 ? -1 : d == 1 ? 1 : 0)) {
                Emulator.key(canvas, -5);
            }
        }
        // talkTarget being this character shows the box on top came from talking to it.
        assertSame(c, leader().talkTarget);
        return (DialogBox) Emulator.top(canvas);
    }

    /** Presses the key until the component is no longer on top. */
    private static void close(Component c, int key) {
        // The key is pressed up to 20 times, which covers a box that needs several presses to
        // close.
        for (int i = 0; i < 20 && Emulator.top(canvas) == c; i++) {
            Emulator.key(canvas, key);
        }
        assertTrue(Emulator.top(canvas) != c);
    }

    /** The text a dialog box shows, its lines joined. */
    private static String text(Component box) {
        StringBuilder s = new StringBuilder();
        TextLines segments = (TextLines) Emulator.field(box, "segments");
        for (int i = 0; i < segments.size; i++) {
            // The wrapped lines are joined with nothing between them, so the expected text does
            // not depend on where it wraps.
            s.append(String.join("", ((WrappedText) segments.get(i)).lines));
        }
        return s.toString();
    }

    /** True while the game thread types the full-screen text. */
    private static boolean typing() {
        // This is true only while some thread has a scrollText frame on its stack.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(e -> e.getMethodName().equals("scrollText"));
    }

    @Test
    public void aJob07NewGameStartsOnMap1AtEightNineAndRunsTheMapScript() {
        assertEquals((byte) 1, Emulator.field(game, "currentMapId"));
        assertEquals("8,9", at());
        // Ids 10, 11, 2 and 20 exist only because the map script has run.
        assertEquals("长老", Character.findById(10).name); // trigger 0 added the villagers and the enemy
        assertNotNull(Character.findById(11));
        assertNotNull(Character.findById(2));
        assertNotNull(Character.findById(20));
        assertEquals("青莲村", game.map.name);
    }

    @Test
    public void bJob08WalkStopsAtWallsTheCameraFollowsToTheEdgesAtTheSetSpeed() {
        // A step moves 2 << speed px: 2, 4 or 8 for speeds 0 to 2.
        assertEquals(2 << GameScreen.getWalkSpeed(), leader().moveStep);
        step(1);
        step(1);
        // This step meets the wall, so the leader stays on row 11.
        step(1); // (8, 12) is a wall
        assertEquals("8,11", at());
        walkTo(18, 11);
        // The camera is held at 320 - 240 = 80 on map 1.
        assertEquals(game.map.pixelWidth - 240, game.cameraX); // held at the right edge
        // The leader's tile is centred: 11 * 16 - 152 = 24.
        assertEquals(11 * 16 - (320 - 16) / 2, game.cameraY);
        walkTo(11, 11);
        // 11 * 16 - 112 = 64.
        assertEquals(11 * 16 - (240 - 16) / 2, game.cameraX); // centred again
        walkTo(11, 1);
        // Centring on row 1 would give 16 - 152 < 0, so the camera is clamped to 0.
        assertEquals(0, game.cameraY);
        walkTo(15, 20);
        // Row 20 would give 168, which is more than 384 - 320, so the camera is held at 64.
        assertEquals(game.map.pixelHeight - 320, game.cameraY);
    }

    @Test
    public void cJob10DoorLeadsToMap2FacingAsItsScriptSaysAndBack() {
        // The previous test leaves the leader at (15, 20), which has the door below it.
        takeDoor(2);
        assertEquals("7,17", at());
        assertEquals(0, leader().direction); // as the door's script says
        assertEquals("后山", game.map.name);
        assertNotNull(Character.findById(21));
        takeDoor(1);
        assertEquals("15,20", at());
        assertNotNull(Character.findById(10));
    }

    @Test
    public void dJob11ChestGivesItsItemOnceAndStaysOpenedAfterLeaving() {
        walkTo(15, 6);
        // The leader turns right to face (16, 6), and fire opens what is faced.
        step(3); // faces the chest at (16, 6)
        Emulator.key(canvas, -5);
        Emulator.waitFor(() -> Emulator.top(canvas) instanceof DialogBox, 2000);
        assertEquals("获得青锋剑1个", text(Emulator.top(canvas)));
        close(Emulator.top(canvas), -5);
        assertEquals(1, game.itemCounts[10]);
        assertEquals(game.map.openedTile, GameMap.getTile(16, 6));
        walkTo(15, 20);
        takeDoor(2);
        takeDoor(1);
        // The map was built again on return, and the chest still shows opened.
        assertEquals(game.map.openedTile, GameMap.getTile(16, 6));
        walkTo(15, 6);
        step(3);
        Emulator.key(canvas, -5);
        // A second fire on the opened chest shows no box and gives no second item.
        assertNull(Emulator.top(canvas));
        assertEquals(1, game.itemCounts[10]);
    }

    @Test
    public void eJob25StoryShowsMessageTypedTextThenWalksAndAnimatesTheElder() {
        DialogBox box = talkTo(10);
        assertEquals("长老：你终于醒了。后山的妖怪越来越多了。", text(box));
        close(box, -5);
        // Closing the elder's words starts the full-screen text.
        Emulator.waitFor(MapTest::typing, 2000);
        TextLines lines = (TextLines) Emulator.field(Emulator.field(game, "messageBox"), "messages");
        assertEquals("【系统】: 长老送你300两银子。", lines.get(0));
        // Up to 3 fire presses hurry the typing along.
        for (int i = 0; i < 3 && typing(); i++) {
            Emulator.key(canvas, -5);
        }
        // The script counts as done once flags[1] is 1.
        Emulator.waitFor(() -> game.flags[1] == 1, 5000);
        Character elder = Character.findById(10);
        assertEquals("4,3", elder.column + "," + elder.row);
        assertEquals(81, elder.state); // the animation played once and holds its last frame
        // itemCounts[0] holds the money.
        assertEquals(300, game.itemCounts[0]);
        assertNull(leader().talkTarget);
    }

    @Test
    public void fJob09TalkTurnsTheCharacterToTheLeaderAndAKeyEndsIt() {
        Character elder = Character.findById(10);
        int facing = elder.direction;
        DialogBox box = talkTo(10);
        assertEquals("长老：后山有妖怪出没，多加小心。", text(box));
        // direction ^ 1 swaps 0 with 1 and 2 with 3, so the elder faces the leader.
        assertEquals(leader().direction ^ 1, elder.direction);
        close(box, -5);
        Emulator.waitFor(() -> leader().talkTarget == null, 2000);
        // When the talk ends, the elder turns back to its former facing.
        assertEquals(facing, elder.direction);
    }

    @Test
    public void gJob12ShopBuysAtPriceSellsAtHalfAndRefusesWithoutMoney() {
        close(talkTo(11), -5);
        Emulator.waitFor(() -> Emulator.top(canvas) instanceof TradePanel, 2000);
        Component shop = Emulator.top(canvas);
        // The first -6 picks the item and the second buys the amount shown, here 1: 300 - 20 =
        // 280.
        Emulator.key(canvas, -6); // buy 1 of 金创药 at 20
        Emulator.key(canvas, -6);
        assertEquals(280, game.itemCounts[0]);
        assertEquals(1, game.itemCounts[1]);
        // One step down picks 5: 280 - 5 * 20 = 180.
        Emulator.key(canvas, -6); // buy 5
        Emulator.key(canvas, -2);
        Emulator.key(canvas, -6);
        assertEquals(180, game.itemCounts[0]);
        assertEquals(6, game.itemCounts[1]);
        // 180 money cannot pay 200, so nothing changes.
        Emulator.key(canvas, -6); // 10 would cost 200
        Emulator.key(canvas, -2);
        Emulator.key(canvas, -2);
        Emulator.key(canvas, -6);
        assertEquals(180, game.itemCounts[0]);
        assertEquals(6, game.itemCounts[1]);
        Emulator.key(canvas, -4); // the sell tab: 青锋剑, 金创药
        Emulator.key(canvas, -2);
        // The sell price is half of 20: 180 + 10 = 190.
        Emulator.key(canvas, -6); // sell 1 at 10
        Emulator.key(canvas, -6);
        assertEquals(190, game.itemCounts[0]);
        assertEquals(5, game.itemCounts[1]);
        // Up picks all 5: 190 + 5 * 10 = 240.
        Emulator.key(canvas, -6); // sell all 5
        Emulator.key(canvas, -1);
        Emulator.key(canvas, -6);
        assertEquals(240, game.itemCounts[0]);
        assertEquals(0, game.itemCounts[1]);
        // The sold-out item leaves the sell list, and only 青锋剑 stays.
        assertEquals(1, ((TradePanel) shop).items[1].length);
        close(shop, -7);
        assertNull(leader().talkTarget);
    }

    @Test
    public void hJob21CharacterJoinsByScriptLeavesIntoTheReserveAndComesBack() {
        close(talkTo(2), -5);
        Emulator.waitFor(() -> Emulator.top(canvas) instanceof DialogBox, 5000);
        assertEquals("钟灵加入了队伍", text(Emulator.top(canvas)));
        close(Emulator.top(canvas), -5);
        Emulator.waitFor(() -> leader().talkTarget == null, 2000);
        assertEquals(2, game.partySize);
        PartyMember zhong = game.party[1];
        assertEquals("钟灵", zhong.name);
        // Joining takes the character off the map.
        assertNull(Character.findById(2)); // no longer on the map
        DialogBox ask = talkTo(10);
        assertEquals("让钟灵留在村里吗？", text(ask));
        close(ask, -5);
        // Fire agrees to leave 钟灵 behind, which puts id 2 back on the map.
        Emulator.waitFor(() -> game.partySize == 1 && Character.findById(2) != null, 2000);
        close(talkTo(2), -5);
        Emulator.waitFor(() -> Emulator.top(canvas) instanceof DialogBox, 5000);
        close(Emulator.top(canvas), -5);
        Emulator.waitFor(() -> game.partySize == 2, 2000);
        // The same PartyMember object comes back, so its state was kept in the reserve.
        assertSame(zhong, game.party[1]);
    }
}
