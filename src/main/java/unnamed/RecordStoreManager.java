/*
 * Wraps MIDP record-store access in static methods. A caller opens a store by name with
 * openWithMinRecords or openAndInitSlots, or gets one through copyRecordStore; saveRecord,
 * readRecord and readRecordStream then act on that store by record id, which RMS numbers from 1.
 * Each failure is printed and swallowed, so callers see a skipped write or a null read instead of
 * an exception.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps one record store open at a time in a static field; every open closes and replaces it, so
 * callers share this single handle.
 */
public class RecordStoreManager {
    private static RecordStore currentStore;

    public static void openWithMinRecords(String name, int minRecords) {
        try {
            // Reopening the store already held returns at once, so minRecords is not checked again
            // for it.
            if (currentStore != null && currentStore.getName().equals(name)) {
                return;
            }
            closeStore();
            currentStore = RecordStore.openRecordStore(name, true);
            byte[] placeholder = new byte[]{0};
            int count = currentStore.getNumRecords();
            // Pads the store with one-byte placeholder records; e.g. a store with 2 records and
            // minRecords 5 gains 3.
            while (count < minRecords) {
                currentStore.addRecord(placeholder, 0, placeholder.length);
                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openAndInitSlots(String name) {
        try {
            if (currentStore != null && currentStore.getName().equals(name)) {
                return;
            }
            closeStore();
            currentStore = RecordStore.openRecordStore(name, true);
            byte[] placeholder = new byte[]{0};
            // A new store gets five placeholders. An existing store has ids 1 to 5 overwritten,
            // which needs those ids to exist: setRecord throws on a missing id, and the catch then
            // ends the loop.
            if (currentStore.getNumRecords() == 0) {
                int i = 0;
                while (i < 5) {
                    currentStore.addRecord(placeholder, 0, placeholder.length);
                    i++;
                }
            } else {
                int i = 0;
                while (i < 5) {
                    currentStore.setRecord(i + 1, placeholder, 0, placeholder.length);
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void copyRecordStore(String source, String dest) {
        try {
            // A source that is already the open store is read as it is; another held store is
            // closed first.
            if (currentStore == null || !currentStore.getName().equals(source)) {
                closeStore();
                currentStore = RecordStore.openRecordStore(source, true);
            }
            // Every source record is read into memory before the source is closed, because only
            // one store is held at a time.
            byte[][] records = new byte[currentStore.getNumRecords()][];
            int i = 0;
            while (i < records.length) {
                records[i] = currentStore.getRecord(i + 1);
                i++;
            }
            currentStore.closeRecordStore();
            // The destination stays open as the current store afterwards.
            currentStore = RecordStore.openRecordStore(dest, true);
            // An empty destination has the records appended; otherwise ids 1 to n are overwritten,
            // which needs the destination to hold at least as many records as the source.
            if (currentStore.getNumRecords() == 0) {
                i = 0;
                while (i < records.length) {
                    currentStore.addRecord(records[i], 0, records[i].length);
                    i++;
                }
            } else {
                i = 0;
                while (i < records.length) {
                    currentStore.setRecord(i + 1, records[i], 0, records[i].length);
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void closeStore() {
        if (currentStore != null) {
            try {
                currentStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The handle is dropped even if closing failed, so the next open starts from a new
            // handle.
            currentStore = null;
            System.gc();
        }
    }

    public static void saveRecord(byte[] data, int id) {
        try {
            if (currentStore == null) {
                return;
            }
            // With no records in the store, id is ignored and the data is appended as a new
            // record.
            if (currentStore.getNumRecords() <= 0) {
                currentStore.addRecord(data, 0, data.length);
            } else {
                currentStore.setRecord(id, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte[] readRecord(int id) {
        try {
            if (currentStore == null) {
                return null;
            }
            // Null covers no open store, an empty store and a failed read alike.
            if (currentStore.getNumRecords() <= 0) {
                return null;
            }
            return currentStore.getRecord(id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static DataInputStream readRecordStream(int id) {
        try {
            byte[] data = readRecord(id);
            if (data == null) {
                return null;
            }
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
