package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** The battle skill list greys (GameScreen.unusableFlags) skills that cost more MP than the caster has, and empty slots. */
public class UnusableSkillsTest {
    @Test
    public void skillsCostingMoreThanTheCastersMpAndUnknownIdsAreGreyed() throws Exception {
        Emulator.start("unnamed.gm2010"); // Gfx, which the reader uses, takes its font from the device
        Skill.loadAll();
        Enemy caster = new Enemy(10, "山妖 10 30 8 5 8 10 5 101 0 0 0 0 0 0 0 0 0 0 0 0 2".split(" "), (byte) 2, (byte) 8);
        caster.mp = 4;
        Method flags = GameScreen.class.getDeclaredMethod("unusableFlags", int[].class, Character.class);
        flags.setAccessible(true);
        // 普通攻击 costs 0, 火球术 5, 回春术 4; 0 is an empty slot
        boolean[] greyed = (boolean[]) flags.invoke(null, new int[] { 1, 2, 3, 0 }, caster);
        assertEquals("[false, true, false, true]", Arrays.toString(greyed));
    }
}
