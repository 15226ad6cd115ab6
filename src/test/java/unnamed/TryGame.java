package unnamed;

/**
 * A try of the game behind the licence check: opens MicroEmulator's window with the MIDlet on a
 * 240x320 screen, waits for the licence stand-in to refuse, then starts the game the way the
 * checker's callback would, with gm2010.getInstance().initGame(). Not a test.
 */
public class TryGame {
    public static void main(String[] args) throws Exception {
        org.microemu.app.Main.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                "unnamed.gm2010"});
        while (gm2010.getInstance() == null) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        gm2010.getInstance().initGame();
    }
}
