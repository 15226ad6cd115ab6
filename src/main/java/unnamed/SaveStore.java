/*
 * Keeps one static RMS RecordStore open and reopens only when a different name is asked for. open
 * closes the current store, then opens or creates the named one and seeds an empty store with 36
 * zeroed two-byte records. close releases the store and clears the field. Failures are printed,
 * not thrown.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class SaveStore {
    public static RecordStore store;

    public static void open(String name) {
        try {
            // Asking for the store that is already open does nothing.
            if (SaveStore.store == null || !SaveStore.store.getName().equals(name)) {
                close();
                SaveStore.store = RecordStore.openRecordStore(name, true);
                // a new store gets 36 empty two-byte records
                if (SaveStore.store.getNumRecords() == 0) {
                    byte[] blank = new byte[]{0, 0};
                    for (int i = 0; i < 36; ++i) {
                        store.addRecord(blank, 0, blank.length);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void close() {
        if (store != null) {
            try {
                store.closeRecordStore();
                store = null;
                System.gc();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
