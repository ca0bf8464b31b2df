package unnamed;

/** SKELETON - to be written. */
public final class Setting {
    public String key;
    public String value;

    public Setting(AppSettings owner, StoredRecord rec) {
    }

    public Setting(AppSettings owner, String key, String value) {
        this.key = key;
        this.value = value;
    }

    public byte[] toBytes() {
        return new byte[0];
    }
}
