package unnamed;

import java.util.Hashtable;

/** SKELETON - to be written. */
public final class RecordCache {
    public Hashtable records = new Hashtable();

    public RecordCache(String name, int capacity) {
    }

    public void open() {
    }

    public int size() {
        return 0;
    }

    public StoredRecord add(byte[] data) {
        return null;
    }

    public StoredRecord set(int id, byte[] data) {
        return null;
    }

    public void write(StoredRecord rec) {
    }

    public void writeRecord(byte[] data) {
    }

    public void commit() {
    }
}
