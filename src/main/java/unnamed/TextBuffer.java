package unnamed;

/**
 * Collects the bytes of one decoded record and hands them to the record's buffer.
 */
public final class TextBuffer {

    private byte[] bytes;
    private int length;
    private RecordBuffer record;

    public TextBuffer(int size) {
        bytes = new byte[size];
    }

    public final void setRecord(RecordBuffer record) {
        this.record = record;
    }

    public final void reset() {
        length = 0;
    }

    public final void append(int b) {
        bytes[length++] = (byte) b;
    }

    public final void finish() {
        System.arraycopy(bytes, 0, record.bytes, 0, length);
        record.length = length;
    }

    public final RecordBuffer build() {
        return record;
    }
}
