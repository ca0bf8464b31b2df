package unnamed;

import javax.microedition.lcdui.Font;

/** SKELETON - to be written. */
public final class PageBuilder {
    public CharArrayPool writer;
    public int capacity;

    public PageBuilder(Font font, int width, String breakChars, IndexValueDescriptor descriptor,
            CharCache charCache, CharCache pageCache, int poolSize, int totalCount, String encoding,
            int pageBits, int indent) {
    }

    public int build(RecordBuffer record) {
        return 0;
    }
}
