package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 18 to 20 on the shipped battles, in order on one game: map 1's enemy, then map 2's boss. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Shared by all tests because they run in name order on one game: job19 carries on from
     * job18's battle, and job20 from job19's map position.
     */
    private static GameCanvas canvas;
    private static GameScreen game;
    private static PartyMember leader;

    @BeforeClass
    public static void boot() {
        canvas = Emulator.startGame();
        game = Emulator.newGame(canvas);
        leader = game.party[0];
    }

    /** The text of the dialog box shown next, colour marks left out. */
    static String text(GameCanvas canvas) {
        Emulator.waitFor(() -> Emulator.top(canvas) instanceof DialogBox, 10000);
        TextLines parts = (TextLines) Emulator.field(Emulator.top(canvas), "segments");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < parts.size; i++) {
            b.append(String.join("", ((WrappedText) parts.get(i)).lines));
        }
        return b.toString();
    }

    /** Seeds the shared random source with the first seed whose next n nextInt() values pass the test. */
    static void seed(int n, Predicate<int[]> test) {
        // Tries seeds from 0 upward with no limit, so a predicate no seed satisfies hangs here.
        // Reseeding Gfx.random makes its next n nextInt() calls return exactly r[0..n-1], provided
        // nothing draws from it before the rolls the predicate describes.
        for (long seed = 0;; seed++) {
            Random random = new Random(seed);
            int[] r = new int[n];
            for (int i = 0; i < n; i++) {
                r[i] = random.nextInt();
            }
            if (test.test(r)) {
                Gfx.random.setSeed(seed);
                return;
            }
        }
    }

    /** Walks the leader up to the actor until its battle's ring menu shows (on map 1 round the wall below (8,9)). */
    static void touch(GameScreen game, int actorId) {
        PartyMember leader = game.party[0];
        for (long end = System.currentTimeMillis() + 20000; !game.inBattle; Emulator.flush()) {
            assertTrue("no battle", System.currentTimeMillis() < end);
            Character a = Character.actors == null ? null : Character.findById(actorId);
            // Keys are sent only while the leader stands still (state 0), so each press is one
            // step rather than a press lost mid-step.
            if (a != null && leader.state == 0 && !game.inBattle) {
                int dx = a.column - leader.column;
                int dy = a.row - leader.row;
                // On map 1, while above row 13 and right of column 4, the leader keeps going left
                // to get round the wall before heading for the actor.
                boolean wall = leader.row < 13 && leader.column > 4 && "青莲村".equals(game.map.name);
                Emulator.key(game.gameCanvas, wall ? -3
                        : Math.abs(dy) > 1 || dx == 0 ? (dy > 0 ? -2 : -1) : (dx > 0 ? -4 : -3));
            }
        }
        Emulator.waitFor(() -> Emulator.top(game.gameCanvas) instanceof IconMenu, 10000);
    }

    /** Presses the key until the leader stands on (x, y); a map-name band holds keys back a while. */
    private static void walk(int key, int x, int y) {
        for (long end = System.currentTimeMillis() + 10000; leader.column != x || leader.row != y; Emulator.flush()) {
            assertTrue(leader.column + "," + leader.row, System.currentTimeMillis() < end);
            if (leader.state == 0) {
                Emulator.key(canvas, key);
            }
        }
    }

    /** From the ring's first icon (skill): picks the list entry at index, then the first target. */
    private static void useSkill(int index) {
        Emulator.waitFor(() -> Emulator.top(canvas) instanceof IconMenu, 10000);
        Emulator.key(canvas, -6);
        Emulator.waitFor(() -> Emulator.top(canvas) instanceof ListMenu, 5000);
        // Each -2 moves the list selection down one entry.
        for (int i = 0; i < index; i++) {
            Emulator.key(canvas, -2);
        }
        Emulator.key(canvas, -6);
        // Target mode opens once the skill is chosen; -5 then takes the first target, and the
        // action is over when game.actor goes back to null.
        Emulator.waitFor(() -> (Boolean) Emulator.field(game, "targetMode"), 5000);
        Emulator.key(canvas, -5);
        Emulator.waitFor(() -> game.actor == null, 10000);
    }

    @Test
    public void job18ContactStartsTheBattleTheRingMenuPicksSkillAndTargetAndTheEnemyActs() {
        touch(game, 20);
        Character enemy = Character.findById(10);
        assertEquals(Arrays.asList(12, 8, 2, 8), Arrays.asList(leader.column, leader.row, enemy.column, enemy.row));
        // both gauges start at 400: the leader's (speed 12) is full after 34 frames, the enemy's (8) rose with it
        assertEquals(800, leader.energy);
        assertEquals(400 + 34 * 8, enemy.energy);
        IconMenu ring = (IconMenu) Emulator.top(canvas);
        assertEquals(27, ring.selectedIcon());
        // The ring wraps: -2 from the first icon 27 lands on the last, 31, and -1 comes back.
        Emulator.key(canvas, -2);
        assertEquals(31, ring.selectedIcon());
        Emulator.key(canvas, -1);
        assertEquals(27, ring.selectedIcon());
        Emulator.key(canvas, -6);
        ListMenu skills = (ListMenu) Emulator.top(canvas);
        assertEquals("普通攻击", ((String[]) Emulator.field(skills, "items"))[0]);
        assertFalse(((boolean[]) Emulator.field(skills, "disabled"))[0]);
        assertTrue(((boolean[]) Emulator.field(skills, "disabled"))[1]);
        // the rolls to come: the leader's combo (none), hit, spread; the enemy's target, skill, combo (none), hit: 98, a miss
        seed(7, r -> Math.abs(r[0] % 100) >= 5 && Math.abs(r[5] % 100) >= 5 && (r[6] >>> 1) % 100 == 98);
        Emulator.key(canvas, -6);
        Emulator.waitFor(() -> (Boolean) Emulator.field(game, "targetMode"), 5000);
        assertEquals(0, Emulator.field(game, "targetIndex"));
        Emulator.key(canvas, -5);
        Emulator.waitFor(() -> game.actor == null, 10000);
        // attack 15 + power 10 = 25, cut by defence 5 / (5 + 250) to nothing, spread by a tenth
        assertTrue("enemy hp " + enemy.hp, enemy.hp >= 30 - 26 && enemy.hp <= 30 - 24);
        // the enemy acted (its gauge was emptied) and missed: its speed 8 + the skill's 90 is 98%
        Emulator.waitFor(() -> (Boolean) Emulator.field(leader, "effectQueued") || leader.showFailText, 10000);
        Emulator.waitFor(() -> Emulator.top(canvas) instanceof IconMenu, 10000);
        // Below 800 shows the enemy's full gauge was spent on its turn.
        assertTrue(enemy.energy < 800);
        assertEquals(40, leader.hp);
    }

    @Test
    public void job19WinGivesExperienceLootAndLevelsThenTheMapHasTheEnemyBeaten() {
        // rolls: the leader's combo, hit, spread, then the drops in item order: 金创药's roll 50 misses its 50%
        seed(4, r -> (r[3] >>> 1) % 100 == 50);
        useSkill(0);
        assertEquals("战斗胜利", text(canvas));
        Emulator.key(canvas, -6);
        String reward = text(canvas);
        // experience 5 for one member, and the drops: 妖丹 always, 金创药 not
        assertEquals("所有角色获得经验5点获得妖丹1个", reward);
        // Index 1 stays 0 and index 40 gets one, matching the reward text.
        assertEquals(Arrays.asList(0, 1), Arrays.asList(game.itemCounts[1], game.itemCounts[40]));
        Emulator.key(canvas, -6);
        // 50 experience: level 1 takes 10, level 2 takes 36; the rows of /role0.dat add stats and skills 2 and 3
        assertEquals("李白的等级升到了3级已习得火球术、回春术", text(canvas));
        // Experience left at level 3 is 50 - 10 - 36 = 4.
        assertEquals(Arrays.asList(3, 4, 56, 56, 30, 21, 14, 14, 5), Arrays.asList((int) leader.level, (int) leader.exp,
                (int) leader.baseMaxHp, (int) leader.hp, (int) leader.mp, (int) leader.baseAttack,
                (int) leader.baseDefense, (int) leader.baseSpeed, (int) leader.getLuck()));
        // Slots after the learned skill ids 1, 2 and 3 hold 0.
        assertEquals("[1, 2, 3, 0]", Arrays.toString(Arrays.copyOf(leader.skills, 4)));
        Emulator.key(canvas, -6);
        // back on map 1 where the script put the leader before the fight; the beaten enemy is not made again
        Emulator.waitFor(() -> !game.inBattle && leader.column == 8 && leader.row == 15, 10000);
        // One step right with the map running again; actor 20 must still be absent.
        walk(-4, 9, 15);
        assertNull(Character.findById(20));
    }

    @Test
    public void job20TheBossCannotBeFledAndLosingToItEndsTheGameAtTheTitle() {
        walk(-4, 15, 15);
        walk(-2, 15, 21); // the door to map 2
        Emulator.waitFor(() -> game.map != null && "后山".equals(game.map.name), 10000);
        touch(game, 21);
        Character boss = Character.findById(11);
        // the ring's item icon lists consumables only (妖丹 is not one), its shop sells; both lead back to the ring
        Emulator.key(canvas, -1);
        Emulator.key(canvas, -6);
        assertEquals("[空]", Arrays.toString((String[]) Emulator.field(Emulator.top(canvas), "items")));
        Emulator.key(canvas, -7);
        Emulator.waitFor(() -> Emulator.top(canvas) instanceof IconMenu, 5000);
        Emulator.key(canvas, -2);
        Emulator.key(canvas, -2);
        Emulator.key(canvas, -6);
        // First entry of the shop's first list.
        assertEquals("金创药", ((TradePanel) Emulator.top(canvas)).items[0][0].name);
        Emulator.key(canvas, -7);
        // 火球术 (the last used skill comes first) weakens: rolls combo, hit, spread, status (54%) here 0
        seed(4, r -> (r[3] >>> 1) % 100 == 0);
        useSkill(1);
        // Status 4 on the boss shows the 54% status roll landed.
        assertEquals(4, boss.effectId);
        int hp = leader.hp;
        Emulator.waitFor(() -> leader.hp < hp, 10000);
        Emulator.waitFor(() -> game.actor == null, 10000);
        // 撞击: (10 + 5) / 2 = 7; 妖火, three frames: (10 + 2) / 2 = 6 each
        assertTrue("damage " + (hp - leader.hp), hp - leader.hp == 7 || hp - leader.hp == 18);
        int hurt = leader.hp;
        useSkill(2); // 回春术 heals 30
        // Healing is capped at baseMaxHp 56.
        assertEquals(Math.min(56, hurt + 30), leader.hp);
        // Escape is chosen every round; each try fails and the boss keeps acting until the party
        // falls.
        while (!game.gameOver) {
            Emulator.waitFor(() -> game.gameOver || Emulator.top(canvas) instanceof IconMenu, 10000);
            if (!game.gameOver) {
                Emulator.key(canvas, -2);
                seed(1, r -> r[0] % 100 == 0); // roll 0 is within 65 + 14 - 10, but this battle has no escape bit
                Emulator.key(canvas, -6);
                assertEquals("逃跑失败", text(canvas));
                Emulator.key(canvas, -6);
            }
        }
        assertEquals("游戏结束", text(canvas));
        // Up to 20 presses to get through the screens between the game-over box and the title.
        for (int i = 0; i < 20 && !(canvas.scene instanceof TitleScreen); i++) {
            Emulator.key(canvas, -6);
        }
        Emulator.waitFor(() -> canvas.scene instanceof TitleScreen, 10000);
    }
}
