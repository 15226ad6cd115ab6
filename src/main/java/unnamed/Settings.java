package unnamed;

/**
 * Display options.
 */
public class Settings {
    /** When false, GameCanvas draws no label for the left soft key. */
    public static boolean showLeftSoftKey = true;
}
