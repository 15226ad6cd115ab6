package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import base.GameMIDlet;

/**
 * Test support: runs a MIDlet inside MicroEmulator 2.0.4 with no window, as org.microemu.app.Headless
 * does (its EmulatorContext with a NoUiDisplayComponent, then Common.initParams and initMIDlet), on
 * the resizable device at 240x320 with record stores in memory. The MIDlet is loaded by the system
 * class loader (--usesystemclassloader), so tests see the very classes and statics the game uses.
 * Keys and taps go through the display's event queue like the emulator's own keyboard and mouse
 * input (DisplayAccess.keyPressed etc.), and each call returns once the canvas handled them.
 * One MIDlet per JVM: surefire forks a fresh JVM per test class (reuseForks=false).
 */
public final class Emulator {
    /** How long key() and tap() hold: the game polls its key state once a 20 ms frame. */
    public static final long HOLD_MS = 60;
    /**
     * Static: one MIDlet per JVM, reused by every start() call.
     */
    private static MIDlet midlet;

    /** Boots the emulator and starts the MIDlet once per JVM; later calls return the same MIDlet. */
    public static synchronized MIDlet start(String midletClass) {
        if (midlet != null) {
            return midlet;
        }
        // Set before anything touches AWT, which reads this property once.
        System.setProperty("java.awt.headless", "true"); // no window, even where DISPLAY is set
        Common common;
        try { // Headless's constructor builds its no-window EmulatorContext and the Common on it
            // Reads Headless's private field "emulator", so this depends on that class's field
            // name.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            common = (Common) f.get(new Headless());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // "--rms memory" keeps record stores from earlier runs out of the game.
        common.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "320", midletClass)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        MIDlet started = MIDletBridge.getCurrentMIDlet();
        // Fails fast if the class did not load, rather than letting tests drive whatever MIDlet is
        // current.
        if (started == null || !started.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start, see the log above");
        }
        return midlet = started;
    }

    /**
     * Starts the MIDlet, waits for the licence stand-in's refusal, then starts the game behind it
     * as the checker's callback would, and returns the canvas once the title screen shows.
     */
    public static GameCanvas startGame() {
        start("unnamed.gm2010");
        // The Form must be current before initGame, so the next wait sees the game canvas take its
        // place.
        waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof Form, 5000);
        gm2010.getInstance().initGame();
        waitFor(() -> GameMIDlet.display.getCurrent() instanceof GameCanvas, 5000);
        GameCanvas canvas = (GameCanvas) GameMIDlet.display.getCurrent();
        waitFor(() -> canvas.scene instanceof TitleScreen, 10000);
        return canvas;
    }

    /** From the title screen of a fresh game, picks the first entry (new game) and returns map 1. */
    public static GameScreen newGame(GameCanvas canvas) {
        TitleScreen title = (TitleScreen) canvas.scene;
        waitFor(() -> (Byte) field(title, "state") == 1, 5000);
        key(canvas, -5);
        key(canvas, -5);
        waitFor(() -> canvas.scene instanceof GameScreen && field(canvas, "state").equals((byte) 1), 10000);
        return (GameScreen) canvas.scene;
    }

    /** Reads a field, also a private or a static one (target is then the class). */
    public static Object field(Object target, String name) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        while (true) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                // A null instance reads a static field.
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // getDeclaredField sees only the class's own fields, so inherited ones are
                // searched up the superclasses.
                if ((type = type.getSuperclass()) == null) {
                    throw new AssertionError(e);
                }
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The topmost component (menu, dialog) shown on the canvas, or null. */
    public static Component top(GameCanvas canvas) {
        Component c = (Component) field(canvas, "dialogs");
        // Overlays form a chain; the last one is what receives keys.
        while (c != null && c.overlay != null) {
            c = c.overlay;
        }
        return c;
    }

    /** On the free map, presses the left soft key until the map menu shows (keys during a fade are not seen). */
    public static MainMenu openMenu(GameCanvas canvas) {
        // Each key() takes at least 2 * HOLD_MS plus two flushes, so 30 presses wait about 3.6 s
        // or more.
        for (int i = 0; i < 30 && !(top(canvas) instanceof MainMenu); i++) {
            key(canvas, -6);
        }
        if (!(top(canvas) instanceof MainMenu)) {
            throw new AssertionError("the map menu did not open");
        }
        return (MainMenu) top(canvas);
    }

    /** Polls every 10 ms until the condition holds; throws AssertionError after ms milliseconds. */
    public static void waitFor(BooleanSupplier condition, long ms) {
        // The condition is checked before the deadline, so one met late still passes; it is seen
        // at the earliest 10 ms after it holds.
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + ms + " ms");
            }
        }
    }

    /** Presses a key on the shown canvas c, holds it HOLD_MS, releases it and leaves it up HOLD_MS. */
    public static void key(Canvas c, int keyCode) {
        hold(c, () -> display().keyPressed(keyCode), () -> display().keyReleased(keyCode));
    }

    /** Presses the pointer at (x, y) on the shown canvas c, holds it HOLD_MS and releases it. */
    public static void tap(Canvas c, int x, int y) {
        hold(c, () -> display().pointerPressed(x, y), () -> display().pointerReleased(x, y));
    }

    /** Waits until every event queued before it (keys, pointer, repaints, callSerially) has run. */
    public static void flush() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after events already queued, so the latch counts down only once they
        // are done.
        Display.getDisplay(midlet).callSerially(done::countDown);
        waitFor(() -> done.getCount() == 0, 5000);
    }

    /** Deletes every record store (RecordStore objects the game still holds are left detached). */
    public static void clearRecordStores() {
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private static void hold(Canvas c, Runnable press, Runnable release) {
        // Events go to the current displayable, so a press meant for a canvas that is not shown
        // would reach the wrong one.
        if (display().getCurrent() != c) {
            throw new AssertionError(c + " is not shown; the current displayable is " + display().getCurrent());
        }
        press.run();
        flush();
        sleep(HOLD_MS);
        // A key that ended the MIDlet leaves no context, and a release then has no display to go
        // to.
        if (MIDletBridge.getMIDletContext(midlet) == null) {
            return; // the press ended the MIDlet
        }
        release.run();
        flush();
        sleep(HOLD_MS); // up for a few frames, so a next press of the same key is not taken as held
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
