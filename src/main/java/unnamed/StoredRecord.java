package unnamed;

/** SKELETON - to be written. */
public final class StoredRecord {
    public byte[] data;

    public boolean isDeleted() {
        return false;
    }
}
