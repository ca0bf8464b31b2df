package unnamed;

/** SKELETON - to be written. */
public final class TextBuffer {

    public TextBuffer(int size) {
    }

    public void setRecord(RecordBuffer record) {
    }

    public void reset() {
    }

    public void finish() {
    }

    public RecordBuffer build() {
        return null;
    }
}
