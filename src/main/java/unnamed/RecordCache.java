package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A RecordStore and a copy of its records in memory: records maps each Integer record id to its
 * StoredRecord. The store is opened on demand and closed by commit().
 */
public final class RecordCache {
    public Hashtable records;
    private String name;
    private int capacity;
    private RecordStore store;

    public RecordCache(String name, int capacity) {
        this.name = name;
        this.capacity = capacity;
        records = new Hashtable(capacity);
    }

    /**
     * Opens the store, creating it if needed, and reads every record into records.
     */
    public synchronized void open() {
        records = new Hashtable(capacity);
        try {
            RecordEnumeration e = store().enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                records.put(new Integer(id), new StoredRecord(id, store.getRecord(id)));
            }
            e.destroy();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public int size() {
        return records.size();
    }

    /**
     * A new record; write() adds it to the store and to records.
     */
    public StoredRecord add(byte[] data) {
        return new StoredRecord(0, data);
    }

    /**
     * Replaces the data of the cached record id; write() stores it.
     */
    public StoredRecord set(int id, byte[] data) {
        StoredRecord rec = (StoredRecord) records.get(new Integer(id));
        rec.data = data;
        return rec;
    }

    public synchronized void write(StoredRecord rec) {
        try {
            if (rec.id == 0) {
                rec.id = store().addRecord(rec.data, 0, rec.data.length);
                records.put(new Integer(rec.id), rec);
            } else {
                store().setRecord(rec.id, rec.data, 0, rec.data.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a keyed record: data begins with its key as DataOutputStream.writeUTF writes it (a
     * two-byte big-endian length n, then n bytes), as Setting.toBytes() does. The record whose
     * first n + 2 bytes are the same is replaced; without one, a record is added.
     */
    public void writeRecord(byte[] data) {
        int keyLength = 2 + ((data[0] & 0xff) << 8 | (data[1] & 0xff));
        for (Enumeration e = records.elements(); e.hasMoreElements();) {
            StoredRecord rec = (StoredRecord) e.nextElement();
            int i = 0;
            while (!rec.isDeleted() && i < keyLength && i < rec.data.length && rec.data[i] == data[i]) {
                i++;
            }
            if (i == keyLength) {
                write(set(rec.id, data));
                return;
            }
        }
        write(add(data));
    }

    /**
     * Closes the store; a later write or open() opens it again.
     */
    public synchronized void commit() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            store = null;
        }
    }

    private RecordStore store() throws RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore(name, true);
        }
        return store;
    }
}
