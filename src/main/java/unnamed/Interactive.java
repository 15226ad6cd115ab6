package unnamed;

/**
 * Receives the keys Component.dispatchKey turns into events for a component with a listener.
 */
public interface Interactive {
    /** Key 32, the left soft key. */
    void onMenuClosed(Component sender);

    /** Key 64, the right soft key. */
    void onMenuDismissed(Component sender);

    /** Key 16, select. */
    void onMenuUpdated(Component sender);
}
