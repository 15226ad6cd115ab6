package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 20's escape from map 1's battle (escape bit set) by its chance, with 钟灵 in the party. */
public class EscapeTest {
    @Test
    public void escapeFailsAboveItsChanceSucceedsAtItAndRaisesFallenMembersToATenthOfTheirHp() {
        GameCanvas canvas = Emulator.startGame();
        GameScreen game = Emulator.newGame(canvas);
        PartyMember leader = game.party[0];
        // 钟灵 (she wanders) joins when the leader faces her and presses 5
        for (long end = System.currentTimeMillis() + 20000; game.partySize < 2; Emulator.flush()) {
            assertTrue("钟灵 did not join", System.currentTimeMillis() < end);
            Character zhong = Character.findById(2);
            // Any component shown here is her talk box, which 5 advances.
            if (Emulator.top(canvas) != null) {
                Emulator.key(canvas, -5); // her talk box
            } else if (leader.state == 0) {
                int dx = zhong.column - leader.column;
                int dy = zhong.row - leader.row;
                // way uses the direction codes 0 up, 1 down, 2 left, 3 right; 5 is pressed only
                // when adjacent and facing her, otherwise the leader steps toward her.
                int way = dy < 0 ? 0 : dy > 0 ? 1 : dx < 0 ? 2 : 3;
                Emulator.key(canvas, Math.abs(dx) + Math.abs(dy) == 1 && leader.direction == way ? -5
                        : Math.abs(dy) > Math.abs(dx) || dx == 0 ? (dy < 0 ? -1 : -2) : (dx < 0 ? -3 : -4));
            }
        }
        assertEquals("钟灵加入了队伍", BattleTest.text(canvas));
        Emulator.key(canvas, -5);
        Emulator.waitFor(() -> Character.findById(2) == null, 5000); // her event ends by taking her off the map
        BattleTest.touch(game, 20);
        // chance 65 + speed 12 - the enemy's escape resist 10 = 67; the roll runs from 0 to 99
        BattleTest.seed(1, r -> Math.abs(r[0] % 100) == 68);
        Emulator.key(canvas, -2);
        Emulator.key(canvas, -6);
        assertEquals("逃跑失败", BattleTest.text(canvas));
        Emulator.key(canvas, -6);
        // the members rest (ring: up twice) until the enemy has felled one of them
        PartyMember fallen = null;
        for (int turn = 0; fallen == null; turn++) {
            assertTrue("nobody fell", turn < 200);
            Emulator.waitFor(() -> Emulator.top(canvas) instanceof IconMenu, 10000);
            // State 60 marks a fallen member.
            fallen = game.party[0].state == 60 ? game.party[0] : game.party[1].state == 60 ? game.party[1] : null;
            if (fallen == null) {
                Component ring = Emulator.top(canvas);
                Emulator.key(canvas, -1);
                Emulator.key(canvas, -1);
                Emulator.key(canvas, -6);
                Emulator.waitFor(() -> Emulator.top(canvas) != ring, 5000);
            }
        }
        // Roll 67 equals the chance and succeeds, so the chance is inclusive.
        BattleTest.seed(1, r -> Math.abs(r[0] % 100) == 67);
        Emulator.key(canvas, -2);
        Emulator.key(canvas, -6);
        assertEquals("逃跑成功", BattleTest.text(canvas));
        Emulator.key(canvas, -6);
        Emulator.waitFor(() -> !game.inBattle && leader.column == 8 && leader.row == 15, 10000);
        assertEquals(0, fallen.state);
        // A tenth by integer division: a baseMaxHp of 56 gives 5.
        assertEquals(fallen.baseMaxHp / 10, fallen.hp);
        // not beaten: the map script makes the enemy again
        Emulator.waitFor(() -> Character.actors != null && Character.findById(20) != null, 5000);
    }
}
