package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import base.GameMIDlet;

/** Job 22: the SMS offers on the map menu's commands page, and the offer texts. */
public class SmsOrderFormTest {
    private static GameCanvas canvas;
    private static GameScreen game;

    @BeforeClass
    public static void boot() {
        canvas = Emulator.startGame();
        game = Emulator.newGame(canvas);
    }

    /** Presses a command of the form as the emulator's soft buttons do. */
    private static void press(SmsOrderForm form, String command) {
        MIDletBridge.getMIDletAccess(gm2010.getInstance()).getDisplayAccess()
                .commandAction((Command) Emulator.field(form, command), form);
    }

    /** Picks the selected command of the menu and returns the order form it shows. */
    private static SmsOrderForm order() {
        Emulator.key(canvas, -5);
        Emulator.waitFor(() -> GameMIDlet.display.getCurrent() instanceof SmsOrderForm, 3000);
        return (SmsOrderForm) GameMIDlet.display.getCurrent();
    }

    /** Waits until purchase() has shown the canvas again; then a key ends the pause that this may start. */
    private static void backToGame() {
        Emulator.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getMethodName().equals("purchase")), 3000);
        Emulator.flush();
        Emulator.key(canvas, 48);
    }

    @Test
    public void job22EachOfferShowsItsFormAndSendingAppliesItsReward() {
        int level = game.party[0].level;
        Emulator.openMenu(canvas);
        Emulator.key(canvas, 51);
        for (int offer = 36; offer <= 42; offer++) {
            Emulator.key(canvas, -2);
            SmsOrderForm form = order();
            assertEquals(UiText.menuLabels[offer], ((StringItem) form.get(0)).getLabel());
            if (offer == 36) { // back first: nothing is sent, nothing given
                press(form, "backCommand");
                backToGame();
                assertEquals(0, GameScreen.settings[5]);
                form = order();
            }
            press(form, "sendCommand");
            SmsOrderForm sent = form;
            Emulator.waitFor(() -> sent.size() == 2 && "发送成功！".equals(((StringItem) sent.get(0)).getText()), 3000);
            press(form, "returnCommand");
            backToGame();
        }
        assertEquals(1, GameScreen.settings[5]);
        assertEquals(1, game.flags[88]);
        assertEquals(10000, game.itemCounts[0]);
        assertEquals(100, game.itemCounts[200]);
        assertEquals(level + 3, game.party[0].level);
        assertEquals(1, game.itemCounts[201]);
        assertEquals(1, game.itemCounts[204]);
    }

    @Test
    public void offerTextsReplaceEveryPlaceholderIgnoringCase() throws Exception {
        Method add = SmsOrderForm.class.getDeclaredMethod("addPromotion", byte.class, String.class, String.class);
        add.setAccessible(true);
        add.invoke(null, (byte) 99, "t", "#money/#TIME/#onetimemoney/#phone #time");
        Constructor<SmsOrderForm> form = SmsOrderForm.class.getDeclaredConstructor(byte.class);
        form.setAccessible(true);
        assertEquals("2/2/1/13800138000 2", ((StringItem) form.newInstance((byte) 99).get(0)).getText());
        for (byte id = 10; id <= 20; id++) {
            String text = ((StringItem) form.newInstance(id).get(0)).getText();
            assertEquals(text, -1, text.indexOf('#'));
        }
    }
}
