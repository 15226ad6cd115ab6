package unnamed;

/**
 * Receives the keys Component.dispatchKey turns into events for a component with a listener.
 */
public interface Interactive {
    /** Key 32, the left soft key. */
    void onConfirm(Component sender);

    /** Key 64, the right soft key. */
    void onCancel(Component sender);

    /** Key 16, select. */
    void onSelect(Component sender);
}
