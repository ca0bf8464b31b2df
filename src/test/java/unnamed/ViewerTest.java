package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The viewer job tests run in name order: the first one expects the first run's START_RECORD. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ViewerTest {

    /**
     * Row layout: char 0 is the text length, chars 1 and 2 are the low and high 16 bits of the
     * position, and the text starts at char 3.
     */
    private static String text(char[] line) {
        return new String(line, 3, line[0]);
    }

    private static int position(char[] line) {
        // Example: row 2 of record 7 is 7 << 11 | 2 = 14338, so line[1] = 14338 and line[2] = 0.
        return line[1] | line[2] << 16;
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String topLine(TextReaderScreen screen) throws Exception {
        char[][] lines = (char[][]) field(screen, "lineBuffers");
        return text(lines[((Integer) field(screen, "topRow")).intValue()]);
    }

    private static String header(TextReaderScreen screen) throws Exception {
        return text((char[]) field(screen, "headerText"));
    }

    /** Record of the top line, from its packed position. */
    private static int topRecord(TextReaderScreen screen) throws Exception {
        char[][] lines = (char[][]) field(screen, "lineBuffers");
        // The low 11 bits of a position are the row and the rest is the record, so 14338 >> 11 =
        // 7.
        return position(lines[((Integer) field(screen, "topRow")).intValue()]) >> 11;
    }

    @Test
    public void viewerShowsTheStartRecordScrollsAndSavesOnBack() throws Exception {
        MainCanvas canvas = Emulator.startAtMenu();
        // This relies on a fresh START_RECORD of 0, which is why the methods run in name order.
        assertEquals(0, AppSettings.getInstance().getInt("START_RECORD"));
        Screen root = canvas.currentScreen;
        Emulator.press(Canvas.FIRE); // the root's first entry, "Viewer"
        TextReaderScreen screen = (TextReaderScreen) canvas.currentScreen;
        assertEquals("The Source:1", header(screen));
        String first = topLine(screen);
        assertTrue(first.startsWith("  High in the hills"));
        char[][] lines = (char[][]) field(screen, "lineBuffers");
        String second = text(lines[1]);
        String last = text(lines[lines.length - 1]);

        Emulator.press(Canvas.DOWN);
        assertEquals(second, topLine(screen));
        Emulator.press(Canvas.UP);
        assertEquals(first, topLine(screen));
        // RIGHT_PAGE: a screen on, the old last line stays on top, the header follows its record
        Emulator.press(Canvas.RIGHT);
        assertEquals(last, topLine(screen));
        assertEquals(1, topRecord(screen));
        assertEquals("The Source:2", header(screen));
        Emulator.press(Canvas.LEFT);
        assertEquals(first, topLine(screen));
        assertEquals("The Source:1", header(screen));

        Emulator.press(Canvas.RIGHT);
        Emulator.command((Command) field(screen, "backCommand"));
        assertSame(root, canvas.currentScreen);
        // Back stores the record of the top line, which is record 1 after the page move, as
        // START_RECORD.
        assertEquals(1, AppSettings.getInstance().getInt("START_RECORD"));
    }

    /** A stored start record outside the book opens the viewer at the first record. */
    @Test
    public void viewerStartsAtTheFirstRecordWhenTheStoredOneIsOutOfRange() throws Exception {
        MainCanvas canvas = Emulator.startAtMenu();
        Screen root = canvas.currentScreen;
        // Slot 0 of the record marks is the record the viewer opens at.
        AppSettings.getInstance().getRecordMarks()[0] = -1;
        Emulator.press(Canvas.FIRE);
        TextReaderScreen screen = (TextReaderScreen) canvas.currentScreen;
        assertEquals(0, topRecord(screen));
        assertEquals("The Source:1", header(screen));
        Emulator.command((Command) field(screen, "backCommand"));
        assertSame(root, canvas.currentScreen);
    }

    /** RIGHT_PAGE off: RIGHT goes to the next record; at the book's end the header stays on the top line's. */
    @Test
    public void viewerWithRightPageOffMovesByRecord() throws Exception {
        MainCanvas canvas = Emulator.startAtMenu();
        AppSettings.getInstance().setBoolean("RIGHT_PAGE", false);
        AppSettings.getInstance().getRecordMarks()[0] = 5;
        Emulator.press(Canvas.FIRE);
        TextReaderScreen screen = (TextReaderScreen) canvas.currentScreen;
        Emulator.press(Canvas.RIGHT);
        assertEquals(6, topRecord(screen));
        assertEquals("The Delta:1", header(screen));
        Emulator.press(Canvas.RIGHT);
        // Record 6 is the last one, so a second RIGHT leaves both the top record and the header
        // unchanged.
        assertEquals(6, topRecord(screen));
        assertEquals("The Delta:1", header(screen));
    }

    /** The char after a span's end is examined too: a '-' there ends its own span. */
    @Test
    public void textMatcherEndsASpanAtEachHyphen() {
        // A space is left out of every span, but a hyphen closes the span it follows and a further
        // hyphen forms its own span.
        assertEquals("[0,0][2,2][3,3]", spans("a -b"));
        assertEquals("[0,1][3,3][4,4]", spans("a- -b"));
        assertEquals("[0,1][2,2][3,3]", spans("a--b"));
    }

    private static String spans(String text) {
        // Row 0 holds span starts, row 1 holds span ends, with room for four spans.
        short[][] states = new short[2][4];
        int count = new TextMatcher(" -").search(states, text.toCharArray(), 0, text.length());
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < count; i++) b.append('[').append(states[0][i]).append(',').append(states[1][i]).append(']');
        return b.toString();
    }

    /** Rows fit the width, the first is indented, a too-wide word is cut, the title is the keys. */
    @Test
    public void pageBuilderBreaksRowsAndTitlesRecord() throws Exception {
        Emulator.start();
        Font font = Font.getDefaultFont();
        // fields: chapter (string), section (int), record
        IndexValueDescriptor d = new IndexValueDescriptor(new ByteArrayInputStream(new byte[] {3, 0, 0, 1, 2}));
        String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        String body = "alpha beta gamma " + word + " delta";
        // The width exactly fits the two-space indent plus "alpha beta", so "gamma" must start a
        // new row.
        int width = font.stringWidth("  alpha beta");
        CharCache titles = new CharCache(4);
        CharCache rows = new CharCache(16);
        PageBuilder builder = new PageBuilder(font, width, " -", d, titles, rows, 8, 10, "UTF-8", 11, 2);
        RecordBuffer record = new RecordBuffer(200, d);
        byte[] bytes = body.getBytes("UTF-8");
        System.arraycopy(bytes, 0, record.bytes, 0, bytes.length);
        record.length = bytes.length;
        record.query.setString(0, "Rivers");
        record.query.values[1] = 2;
        // The record number 7 keys the rows as 7 << 11 | row, and keys the title as 7 alone.
        record.query.pushInt(7);

        int count = builder.build(record);

        assertEquals("  alpha beta", text(rows.get(7 << 11)));
        assertEquals("gamma", text(rows.get(7 << 11 | 1)));
        StringBuffer rest = new StringBuffer();
        for (int r = 2; r < count; r++) {
            char[] line = rows.get(7 << 11 | r);
            assertEquals(7 << 11 | r, position(line));
            // Every row fits both the pixel width and the builder's char capacity.
            assertTrue(font.charsWidth(line, 3, line[0]) <= width && line[0] <= builder.capacity);
            rest.append(text(line));
        }
        // the word is cut where its next char would overflow the row, and goes on in the next rows
        assertEquals(word + "delta", rest.toString().replace(" ", ""));
        char[] cut = rows.get(7 << 11 | 2);
        // One more char than the cut row holds would overflow the width, so the cut falls at the
        // last char that fits.
        assertTrue(font.stringWidth(word.substring(0, cut[0] + 1)) > width);
        // No row exists past the count returned by build.
        assertNull(rows.get(7 << 11 | count));
        char[] title = titles.get(7);
        // The title is built from the chapter string and the section number.
        assertEquals("Rivers:2", text(title));
        assertEquals(7 << 11, position(title));
    }
}
