package unnamed;

import java.io.IOException;

/** SKELETON - to be written. */
public final class PageIndex {

    public PageIndex(Grammar grammar, boolean flag) {
    }

    public void decode(BitReader reader, TextBuffer buffer) throws BookException, IOException {
    }
}
