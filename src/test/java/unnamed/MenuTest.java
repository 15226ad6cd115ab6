package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 13, 14 and 16: the map menu and its pages, items and gear, the settings in the game; in order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static GameCanvas canvas;
    private static GameScreen game;

    @BeforeClass
    public static void boot() {
        canvas = Emulator.startGame();
        game = Emulator.newGame(canvas);
    }

    private static Object page() {
        return Emulator.field(Emulator.field(game, "mainMenu"), "current");
    }

    /** Fire on the items page, then fire on the first member of the list that asks who gets it. */
    private static void useSelectedItem() {
        Emulator.key(canvas, -5);
        Emulator.waitFor(() -> Emulator.top(canvas) instanceof ListMenu, 2000);
        Emulator.key(canvas, -5);
    }

    /** Closes the message that follows a gear choice and waits for the items page again. */
    private static void closeMessage() {
        Emulator.waitFor(() -> Emulator.top(canvas) instanceof DialogBox, 2000);
        Emulator.key(canvas, -5);
        Emulator.waitFor(() -> Emulator.top(canvas) instanceof MainMenu, 2000);
    }

    @Test
    public void job13LeftSoftKeyOpensTheMenuKeys9And3TurnItsPagesBackClosesIt() {
        assertSame(Emulator.openMenu(canvas), Emulator.field(game, "mainMenu"));
        assertTrue(page() instanceof FacePanel);
        // 57 is '9' and goes to the next page. The pages cycle FacePanel, FaceSelectScreen,
        // ItemPanel, ListMenu.
        Emulator.key(canvas, 57);
        assertTrue(page() instanceof FaceSelectScreen);
        Emulator.key(canvas, 57);
        assertTrue(page() instanceof ItemPanel);
        Emulator.key(canvas, 57);
        assertTrue(page() instanceof ListMenu);
        Emulator.key(canvas, 57);
        assertTrue(page() instanceof FacePanel);
        // 51 is '3'. From the first page it goes back to the last one.
        Emulator.key(canvas, 51);
        assertTrue(page() instanceof ListMenu);
        Emulator.key(canvas, -7);
        // The menu counts as closed once no dialogs remain on the canvas.
        Emulator.waitFor(() -> Emulator.field(canvas, "dialogs") == null, 3000);
        assertNull(Emulator.field(game, "mainMenu"));
    }

    @Test
    public void job13bATapOnTheSecondFaceOfThreeShowsTheSecondMemberOnBothMemberPages() {
        short[] row = { 0, 5, 5, 0, 3, 10, 0 }; // the first row of /role1.dat
        game.party[1] = new PartyMember((byte) 1, "甲", (byte) 1, row, false);
        game.party[2] = new PartyMember((byte) 2, "乙", (byte) 2, row, false);
        game.partySize = 3;
        Emulator.openMenu(canvas);
        // x 60 lies within the second of the three faces.
        Emulator.tap(canvas, 60, 20); // the faces are 40 px wide, drawn from the border's width
        assertSame(game.party[1], Emulator.field(page(), "currentInfo"));
        Emulator.key(canvas, 57);
        Emulator.tap(canvas, 60, 20);
        assertSame(game.party[1], Emulator.field(page(), "currentFace"));
        Emulator.key(canvas, -7);
        Emulator.waitFor(() -> Emulator.field(canvas, "dialogs") == null, 3000);
        // The party is cut back to the leader so later tests do not see 甲 and 乙.
        game.partySize = 1;
    }

    @Test
    public void job14aAHealingItemRaisesTheMembersHpAndUsesOneItemThePageShowsTheRest() {
        PartyMember leader = game.party[0];
        leader.hp = 1;
        game.itemCounts[1] = 2;
        Emulator.openMenu(canvas);
        // From FacePanel, two steps back go to ListMenu and then to ItemPanel.
        Emulator.key(canvas, 51);
        Emulator.key(canvas, 51);
        useSelectedItem();
        // The row reads count then name, so "1   金创药" shows the page updated after one was used.
        Emulator.waitFor(() -> "1   金创药".equals(((String[]) Emulator.field(Emulator.field(page(), "menu"), "items"))[0]), 3000);
        assertEquals(1, game.itemCounts[1]);
        // 1 + 50 hp, capped at the member's max.
        assertEquals(Math.min(51, leader.getMaxHp()), leader.hp);
        assertTrue(Emulator.top(canvas) instanceof MainMenu);
    }

    @Test
    public void job14bGearMovesFromTheBagToTheSlotASecondOneTakesItOffWrongGearIsRefused() {
        PartyMember leader = game.party[0];
        int attack = leader.getAttack();
        game.itemCounts[10] = 1; // sword for member 0, +50 attack
        game.itemCounts[12] = 1; // staff for member 2 only
        game.itemCounts[13] = 1; // sword for anyone, +100 attack
        // Right switches the items page to the gear list.
        Emulator.key(canvas, -4); // the gear list: 10, 12, 13
        useSelectedItem();
        closeMessage();
        assertEquals(10, game.equipSlots[0]);
        assertEquals(0, game.itemCounts[10]);
        assertEquals(attack + 50, leader.getAttack());
        // Item 10 left the bag, so 12 is now first and member 0 is refused it.
        useSelectedItem(); // the list is now 12, 13
        closeMessage();
        assertEquals(10, game.equipSlots[0]);
        assertEquals(1, game.itemCounts[12]);
        // Down moves to 13.
        Emulator.key(canvas, -2);
        useSelectedItem();
        closeMessage();
        assertEquals(13, game.equipSlots[0]);
        // The sword taken off goes back into the bag.
        assertEquals(1, game.itemCounts[10]);
        assertEquals(0, game.itemCounts[13]);
        assertEquals(attack + 100, leader.getAttack());
    }

    @Test
    public void job16SoundAndSpeedFromTheSystemMenuChangeAsAtTheTitle() {
        // From the items page, 9 goes to the commands page.
        Emulator.key(canvas, 57); // commands page
        byte speed = GameScreen.getWalkSpeed();
        // The first pass picks sound, which turns it off. The second moves down to speed.
        for (int entry = 0; entry < 2; entry++) {
            Emulator.key(canvas, -5); // system choice: save, load, settings, title
            Emulator.waitFor(() -> Emulator.top(canvas) instanceof ListMenu, 2000);
            Emulator.key(canvas, -2);
            Emulator.key(canvas, -2);
            Emulator.key(canvas, -5); // settings: sound, speed
            Emulator.waitFor(() -> Emulator.top(canvas) instanceof ListMenu, 2000);
            if (entry == 1) {
                Emulator.key(canvas, -2);
            }
            Emulator.key(canvas, -5);
            // Sound is off after the first pass and must stay off after the second.
            Emulator.waitFor(() -> Emulator.top(canvas) instanceof MainMenu && !GameScreen.isAudioOn(), 2000);
        }
        // Speed steps by one and wraps after 2.
        Emulator.waitFor(() -> GameScreen.getWalkSpeed() == (speed + 1) % 3, 2000);
        // The leader's step follows the new speed at once.
        assertEquals(2 << GameScreen.getWalkSpeed(), game.party[0].moveStep);
    }
}
