package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The battle gauge, Character.updateSpeedEnergy: speed per frame, stop and haste, fallen actors, full at 800. */
public class SpeedEnergyTest {
    private static Enemy enemy(int id, int effect, int state, int energy) {
        String[] definition = "山妖 10 30 8 5 8 10 5 101 0 0 0 0 0 0 0 0 0 0 0 0 2".split(" ");
        Enemy e = new Enemy(id, definition, (byte) 2, (byte) 8);
        e.effectId = (byte) effect;
        e.state = (byte) state;
        e.energy = (short) energy;
        Character.actors.put(id, e);
        return e;
    }

    @Test
    public void stopHoldsTheGaugeHasteDoublesItTheFallenGainNothingAndAFullGaugeActs() {
        Character.setScreen(new GameScreen());
        Character.actors = new IntHashTable();
        Enemy plain = enemy(1, 0, 0, 400);
        Enemy stopped = enemy(2, 2, 0, 400);
        Enemy hasted = enemy(3, 5, 0, 400);
        Enemy fallen = enemy(4, 0, 60, 400);
        Enemy nearlyFull = enemy(5, 0, 0, 795);
        Character.updateSpeedEnergy();
        assertEquals(Arrays.asList(408, 400, 416, 400, 800), Arrays.asList((int) plain.energy, (int) stopped.energy,
                (int) hasted.energy, (int) fallen.energy, (int) nearlyFull.energy));
        assertEquals(Arrays.asList(0, 0, 0, 60, 20), Arrays.asList((int) plain.state, (int) stopped.state, (int) hasted.state,
                (int) fallen.state, (int) nearlyFull.state));
    }
}
