package unnamed;

/**
 * One record of a RecordCache: its record id in the RecordStore (0 until it is first written)
 * and its bytes.
 */
public final class StoredRecord {
    public int id;
    public byte[] data;

    public StoredRecord(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    /**
     * An empty record (RecordStore.getRecord gives null for it) holds nothing to read.
     */
    public boolean isDeleted() {
        return data == null;
    }
}
