package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 18's combo: after a member's hit, by a 5% roll, the lit number keys must be pressed before the time runs out. */
public class ComboTest {
    @Test
    public void theComboWaitsForItsKeysAndEndsWithoutAFollowUpHitWhenTheTimeRunsOut() throws Exception {
        GameCanvas canvas = Emulator.startGame();
        GameScreen game = Emulator.newGame(canvas);
        BattleTest.touch(game, 20);
        Character enemy = Character.findById(10);
        Emulator.key(canvas, -6); // the ring's skill icon, then 普通攻击
        Emulator.waitFor(() -> Emulator.top(canvas) instanceof ListMenu, 5000);
        BattleTest.seed(1, r -> Math.abs(r[0] % 100) < 5); // the combo roll
        Emulator.key(canvas, -6);
        Emulator.waitFor(() -> (Boolean) Emulator.field(game, "targetMode"), 5000);
        Emulator.key(canvas, -5);
        // The countdown appears only because the seeded combo roll passed.
        Emulator.waitFor(() -> (Boolean) Emulator.field(game, "showCountdown"), 10000);
        int hp = enemy.hp;
        // A second with no key pressed: the countdown still shows, so the combo waits for keys. hp
        // is read after the first hit, so an unchanged hp means no follow-up hit.
        Thread.sleep(1000);
        assertTrue((Boolean) Emulator.field(game, "showCountdown"));
        Emulator.waitFor(() -> game.actor == null, 10000);
        assertEquals(hp, enemy.hp);
    }
}
