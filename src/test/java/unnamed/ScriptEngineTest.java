package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the script engine, on the script map 1 ships, with a host that records the calls; and two of the game's ops. */
public class ScriptEngineTest {
    private static final List<String> calls = new ArrayList<>();
    private static boolean storyFlag;
    private static ScriptHost host;

    @BeforeClass
    public static void device() {
        Emulator.start("unnamed.gm2010"); // the device behind the game's font
        host = (ScriptHost) Proxy.newProxyInstance(ScriptHost.class.getClassLoader(),
                new Class<?>[] { ScriptHost.class }, (proxy, method, args) -> {
                    calls.add(method.getName());
                    switch (method.getName()) {
                        case "isTalkingTo": // the leader faces the elder
                            return (Byte) args[0] == 10;
                        case "flagIs":
                            return storyFlag;
                        case "isLeaderAt":
                            return true;
                        case "enterArea": // as GameScreen.enterMap does
                            ScriptEngine.load("/map/s2.dat", host);
                            return null;
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }

    private static List<String> run(String script, int trigger) {
        ScriptEngine.load(script, host);
        calls.clear();
        ScriptEngine.run((byte) trigger);
        return calls;
    }

    @Test
    public void falseConditionEndsItsEventAndEndStopsTheRun() {
        storyFlag = true;
        assertEquals(Arrays.asList("openChest", "isTalkingTo", "flagIs", "talk", "showMessage", "showText",
                "walkActorTo", "animateActor", "addGold", "setFlag", "finishTalk"), run("/map/s1.dat", 1));
        storyFlag = false;
        assertEquals(Arrays.asList("openChest", "isTalkingTo", "flagIs", "isTalkingTo", "hasPartyMember", "isTalkingTo", "talk",
                "finishTalk"), run("/map/s1.dat", 1));
    }

    @Test
    public void missingScriptHasNoEventsAndALoadByAnOpEndsTheOldRun() {
        assertEquals(Arrays.asList(), run("/map/s99.dat", 1));
        assertEquals(Arrays.asList("isLeaderAt", "enterArea"), run("/map/s1.dat", 2));
    }

    @Test
    public void anHpPercentageHoldsForALargeMaximumAndRaisedLevelsStopAtTheLastRow() {
        Character.actors = new IntHashTable();
        Enemy boss = new Enemy(11, "青龙妖 10 300 10 10 10 10 30 101 102 0 0 0 0 2 0 0 100 0 0 0 2".split(" "), (byte) 2, (byte) 8);
        Character.actors.put(11, boss);
        boss.hp = 100;
        assertTrue(GameScreen.isHpAtMost((byte) 11, (byte) -50)); // op 5: 100 of 300 is at most half
        boss.hp = 200;
        assertFalse(GameScreen.isHpAtMost((byte) 11, (byte) -50));
        GameScreen game = new GameScreen();
        Character.setScreen(game);
        game.party = new PartyMember[] { new PartyMember((byte) 0, "李白", (byte) 0, new short[7], false) };
        game.raiseLevel((byte) 0, (byte) 40); // op 62; /role0.dat has 30 rows
        assertEquals(30, game.party[0].level);
    }
}
