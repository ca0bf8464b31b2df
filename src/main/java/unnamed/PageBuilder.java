package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;

/**
 * Breaks a record's text into rows that fit the width and puts them, with the record's title
 * line, into the paginator's caches. Rows and titles are [length, position & 0xFFFF,
 * position >> 16, chars...]; a row's position is record << pageBits | row, a title's that of
 * row 0.
 */
public final class PageBuilder {
    public CharArrayPool pool;
    public int capacity;
    private Font font;
    private int width;
    private TextMatcher matcher;
    private short[][] spans = new short[2][32];
    private CharCache charCache;
    private CharCache pageCache;
    private String encoding;
    private int pageBits;
    private int indent;                     // spaces before the first row of a record
    private StringBuffer title = new StringBuffer(64);

    public PageBuilder(Font font, int width, String breakChars, IndexValueDescriptor descriptor,
            CharCache charCache, CharCache pageCache, int poolSize, int totalCount, String encoding,
            int pageBits, int indent) {
        this.font = font;
        this.width = width;
        this.charCache = charCache;
        this.pageCache = pageCache;
        this.encoding = encoding;
        this.pageBits = pageBits;
        this.indent = indent;
        matcher = new TextMatcher(breakChars);
        // A row holds no more chars than the narrow 'i' fits in the width; rows are cut there.
        capacity = width / font.charWidth('i');
        pool = new CharArrayPool(poolSize, capacity + 3);
    }

    /**
     * Returns the record's row count, at least 1 (an empty record gives one empty row).
     */
    public int build(RecordBuffer record) {
        int page = record.query.peekInt();
        char[] text = new char[0];
        try {
            text = new String(record.bytes, 0, record.length, encoding).toCharArray();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int count = matcher.search(spans, text, 0, text.length);
        int row = 0;
        int lead = indent;
        int start = -1;                     // the row being filled is text[start..end]
        int end = -1;
        try {
            for (int i = 0; i < count; ) {
                int s = spans[0][i];
                int e = spans[1][i];
                if (start < 0) {
                    start = s;
                    end = s - 1;
                }
                if (fits(text, start, e - start + 1, lead)) {
                    end = e;
                    i++;
                } else if (end >= start) {
                    // The row is full; span i starts the next one.
                    putRow(page, row++, lead, text, start, end - start + 1);
                    start = -1;
                    lead = 0;
                } else {
                    // A word wider than a row: the chars that fit (at least one) make a row.
                    int n = 1;
                    while (s + n <= e && fits(text, s, n + 1, lead)) n++;
                    putRow(page, row++, lead, text, s, n);
                    spans[0][i] = (short) (s + n);
                    start = -1;
                    lead = 0;
                }
            }
            putRow(page, row++, lead, text, start, end - start + 1);
            title.setLength(0);
            BookReader.formatLine(record.query, record.query.size - 2, title, width, font, false);
            int n = title.length();
            if (n > capacity) n = capacity;
            char[] line = acquire(page << pageBits, n);
            title.getChars(0, n, line, 3);
            charCache.put(page, line);
        } catch (BookException be) {
            be.printStackTrace();
        }
        return row;
    }

    private boolean fits(char[] text, int start, int n, int lead) {
        return lead + n <= capacity
            && lead * font.charWidth(' ') + font.charsWidth(text, start, n) <= width;
    }

    private void putRow(int page, int row, int lead, char[] text, int start, int n)
            throws BookException {
        int position = page << pageBits | row;
        char[] line = acquire(position, lead + n);
        for (int k = 0; k < lead; k++) line[3 + k] = ' ';
        System.arraycopy(text, start, line, 3 + lead, n);
        pageCache.put(position, line);
    }

    private char[] acquire(int position, int length) throws BookException {
        char[] line = pool.acquire(length + 3);
        line[0] = (char) length;
        line[1] = (char) (position & 0xFFFF);
        line[2] = (char) (position >> 16);
        return line;
    }
}
