/*
 * Checks the reading classes against the shipped sample book and against byte arrays that
 * BookWriter builds. The reader is taken from the running MIDlet by reflection, so the emulator
 * must be started and the book loaded first. Every record is decoded and compared with the text
 * source. The index is probed with fixed keys, the string table and VblArray are parsed, and line
 * formatting is tried at shrinking widths. Truncated or altered files must raise BookException.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class BookTest {

    /**
     * Asserts the load before reading the private "session" field of the MainCanvas singleton, so
     * a failed load is reported by name rather than as a null reader.
     */
    static BookReader startedReader() throws Exception {
        Emulator.startLoaded();
        assertTrue("book loaded", BookReader.isLoaded());
        Field f = MainCanvas.class.getDeclaredField("session");
        f.setAccessible(true);
        return (BookReader) f.get(MainCanvas.getInstance());
    }

    static String text(BookReader reader, int record) throws Exception {
        // The buffer is sized by the book's maxBytes, which is the longest record in UTF-8 bytes
        // as BookWriter writes it; the record number goes in as the single query value, and the
        // decoded bytes come back in bytes[0..length).
        RecordBuffer buffer = new RecordBuffer(reader.book.maxBytes, reader.book.index.descriptor);
        buffer.query.pushInt(record);
        reader.readRecord(buffer);
        return new String(buffer.bytes, 0, buffer.length, "UTF-8");
    }

    @Test
    public void shippedBookLoadsAndRecordsDecodeToTheirSource() throws Exception {
        BookReader reader = startedReader();
        BookWriter.Source source = BookWriter.readSource();
        // The body count covers records under chapters whose names do not start with "#"; help
        // records are the remainder of the source.
        assertEquals(source.bodyRecords, reader.book.recordCount);
        assertEquals(source.records.size() - source.bodyRecords, reader.book.helpCount);
        // every record through all volumes, help records last, then back to the first volume
        for (int r = 0; r <= source.records.size(); r++) {
            // The modulo turns the last pass into record 0, so r runs to size inclusive.
            int record = r % source.records.size();
            assertEquals(source.records.get(record), text(reader, record));
        }
    }

    static BookHeader header() throws Exception {
        // Parsed straight from the resource, independent of the running MIDlet.
        return new BookHeader(BookTest.class.getResourceAsStream("/TalraRio/rio.10h"));
    }

    /**
     * Only the chapter and section slots are set; encode shows a third slot that holds the record
     * number.
     */
    static ValueStack keys(BookHeader h, int chapter, int section) {
        ValueStack v = new ValueStack(h.index.descriptor);
        v.values[0] = chapter;
        v.values[1] = section;
        return v;
    }

    @Test
    public void indexSearchEncodeAndRange() throws Exception {
        BookHeader h = header();
        VblIndex index = h.index;
        // By these expectations, records 3 to 5 are sections 1 to 3 of chapter 2 and record 6
        // opens chapter 3; chapter 1 has no section 4, and chapters 0 and 6 match nothing.
        assertEquals(5, index.search(keys(h, 2, 3)));
        assertEquals(6, index.search(keys(h, 3, 1)));
        assertEquals(-1, index.search(keys(h, 1, 4)));
        assertEquals(-1, index.search(keys(h, 0, 1)));
        assertEquals(-1, index.search(keys(h, 6, 1)));

        ValueStack v = new ValueStack(h.index.descriptor);
        // Besides the numbers, encode puts the chapter's name variants, separated by '|', into
        // strings[0].
        index.encode(v, 5);
        assertArrayEquals(new int[] {2, 3, 5}, v.values);
        assertEquals("Mill Town|Mill|Mil", v.strings[0]);
        index.encode(v, 9);
        assertArrayEquals(new int[] {4, 1, 9}, v.values);

        int[] range = new int[2];
        // Level 0 gives the chapter span, level 1 the sections of the given chapter; an unknown
        // chapter gives {-1, -1}.
        assertArrayEquals(new int[] {1, 5}, index.getRange(keys(h, 1, 1), 0, range));
        assertArrayEquals(new int[] {1, 3}, index.getRange(keys(h, 2, 1), 1, range));
        assertArrayEquals(new int[] {-1, -1}, index.getRange(keys(h, 7, 1), 1, range));
        // a section key below lowKey under a chapter whose span starts past zero
        index.setLevel(new VblArray(new ByteArrayInputStream(BookWriter.vblArray(new int[] {0, 1, 2, 3, 4, 5, 6, 7}))));
        assertArrayEquals(new int[] {-1, -1}, index.getRange(keys(h, 2, 0), 2, range));
    }

    /** String table entries carry an unsigned length byte; an empty first entry is kept. */
    @Test
    public void stringMapReadsEmptyAndLongEntries() throws Exception {
        java.io.ByteArrayOutputStream table = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(table);
        out.writeByte(5);
        out.writeBytes("UTF-8");
        out.writeInt(2);
        out.writeByte(0);
        // 200 does not fit a signed byte, so a signed read would see -56; the test needs the
        // unsigned length.
        out.writeByte(200);
        for (int i = 0; i < 200; i++) out.writeByte('a' + i % 26);
        java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
        // The table is prefixed by its own size as an int.
        new java.io.DataOutputStream(file).writeInt(table.size());
        table.writeTo(file);
        StringMap map = new StringMap(new ByteArrayInputStream(file.toByteArray()));
        assertEquals("", map.getString(0));
        assertEquals(200, map.getString(1).length());
        // The last character is 'a' + 199 % 26 = 'a' + 17 = 'r'.
        assertEquals('r', map.getString(1).charAt(199));
    }

    @Test
    public void vblArrayReadsValuesOfSeveralWidths() throws Exception {
        // Widths grow from 1 bit up: 300 needs 9 bits and 70000 needs 17.
        int[] values = {0, 1, 2, 5, 9, 300, 70000};
        VblArray a = new VblArray(new ByteArrayInputStream(BookWriter.vblArray(values)));
        for (int i = 0; i < values.length; i++) assertEquals(values[i], a.get(i));
        assertEquals(-1, a.get(values.length));
        // 8 lies between 5 at index 3 and 9 at index 4; the expected result is {3, 5}.
        int[] found = a.locate(8, new int[2]);
        assertArrayEquals(new int[] {3, 5}, found);
    }

    @Test
    public void formatLineShortensNamesThenDropsFields() throws Exception {
        // The returned reader is unused; the call only ensures the MIDlet runs and the book is
        // loaded before fonts are measured.
        startedReader();
        BookHeader h = header();
        ValueStack v = new ValueStack(h.index.descriptor);
        h.index.encode(v, 1);
        Font f = Font.getDefaultFont();
        String full = "The Source:2";
        assertEquals(full, line(v, 1000, f, true));
        // Each width is one pixel narrower than the previous result, forcing the next shorter name
        // variant. Once "Src:2" no longer fits, compression drops the name and keeps ":2", while
        // without compression the section is dropped and "Src" kept.
        assertEquals("Source:2", line(v, f.stringWidth(full) - 1, f, true));
        assertEquals("Src:2", line(v, f.stringWidth("Source:2") - 1, f, true));
        assertEquals(":2", line(v, f.stringWidth("Src:2") - 1, f, true));
        assertEquals("Src", line(v, f.stringWidth("Src:2") - 1, f, false));
    }

    static String line(ValueStack v, int width, Font f, boolean compress) {
        return BookReader.formatLine(v, 1, new StringBuffer(), width, f, compress).toString();
    }

    @Test
    public void corruptFilesFailWithBookException() throws Exception {
        byte[] grammar = bytes("/TalraRio/rio.10g");
        byte[] header = bytes("/TalraRio/rio.10h");
        new Grammar(new ByteArrayInputStream(grammar));
        new BookHeader(new ByteArrayInputStream(header));
        assertFails("G", grammar, grammar.length - 3);
        byte[] badHeaderSize = grammar.clone();
        // Byte 7 is the low byte of the grammar's second header int, which is 40; setting it to 44
        // makes the declared header size disagree with the data.
        badHeaderSize[7] = 44;
        assertFails("G", badHeaderSize, badHeaderSize.length);
        // 30 bytes cut the header off partway.
        assertFails("B", header, 30);
        byte[] array = BookWriter.vblArray(new int[] {1, 2, 3});
        // Byte 3 is the low byte of the declared header size, which is 36 for three values; 12
        // falls short of the real header.
        array[3] = 12;
        assertFails("V", array, array.length);
    }

    /**
     * Only the first length bytes are visible to the parser. A BookException passes, any other
     * exception fails the test, and a normal return hits fail.
     */
    private static void assertFails(String kind, byte[] data, int length) {
        InputStream in = new ByteArrayInputStream(data, 0, length);
        try {
            if (kind.equals("G")) new Grammar(in);
            else if (kind.equals("B")) new BookHeader(in);
            else new VblArray(in);
            fail(kind + " accepted a corrupt file");
        } catch (BookException expected) {
        }
    }

    private static byte[] bytes(String name) throws Exception {
        InputStream in = BookTest.class.getResourceAsStream(name);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Copies byte by byte until read returns -1.
        for (int b; (b = in.read()) >= 0; ) out.write(b);
        return out.toByteArray();
    }
}
