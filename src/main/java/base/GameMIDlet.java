package base;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.RecordStoreManager;

/**
 * The MIDlet base of the game: old_init reads the settings record and builds the canvas, which
 * starts with the splash (scene -1). startApp only shows the canvas where it is not shown yet, so it
 * may run more than once without a pause.
 */
public class GameMIDlet extends MIDlet {
    public static Display display;
    private GameCanvas canvas;

    public void old_init() {
        display = Display.getDisplay(this);
        // Record 1 holds the settings. The store is closed again before the canvas is built.
        RecordStoreManager.openWithMinRecords("grlb_", 1);
        GameScreen.loadSettings(RecordStoreManager.readRecordStream(1));
        RecordStoreManager.closeStore();
        canvas = new GameCanvas(this);
        canvas.navigate((byte) -1);
    }

    public void startApp() {
        // The canvas is null until old_init runs, so startApp shows nothing before then.
        if (canvas != null && display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            // destroyApp can come before old_init, when there is no canvas yet.
            canvas.exit();
        }
    }

    /** Opens a URL on the platform; a refusal is ignored. */
    public void WebRequest(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
        }
    }
}
