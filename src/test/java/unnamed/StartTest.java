package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import base.GameMIDlet;

/** Jobs 1 and 2: the licence refusal, then behind it the splash and the title. */
public class StartTest {
    @Test
    public void licenceRefusesAndInitGameShowsSplashThenTitle() {
        Emulator.start("unnamed.gm2010");
        Emulator.waitFor(() -> Display.getDisplay(gm2010.getInstance()).getCurrent() instanceof Form, 5000);
        assertTrue(gm2010.zz());
        assertNull(GameMIDlet.display);
        gm2010.getInstance().initGame();
        Emulator.waitFor(() -> GameMIDlet.display.getCurrent() instanceof GameCanvas, 5000);
        GameCanvas canvas = (GameCanvas) GameMIDlet.display.getCurrent();
        Emulator.waitFor(() -> Emulator.field(canvas, "introScene") != null, 5000);
        Emulator.waitFor(() -> canvas.scene instanceof TitleScreen, 10000);
    }
}
