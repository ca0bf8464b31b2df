/*
 * Exercises TextPaginator over the loaded book. One test checks that seeks stay inside the body or
 * help records a paginator starts in. The other builds a second BookReader whose class loader
 * hides the file ending "rio.2". That reader must fail on records of that volume, still decode
 * record 0, and leave the failing record unpaged while earlier ones are measured.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Paging over the book: seeks within the book's bounds, and a volume that does not open. */
public class PaginatorTest {

    /** A class whose loader finds the book's files but the second volume. */
    static final class Anchor {
    }

    @Test
    public void lastPageCanBeSoughtBeforeItIsBuiltAndHelpPagesStayInTheirBounds() throws Exception {
        BookReader reader = BookTest.startedReader();
        Font font = Font.getDefaultFont();
        TextPaginator body = new TextPaginator(reader, 10, 200);
        body.start(3, 4, 30, 0, font, 200, 10, 2);
        int last = reader.book.recordCount - 1;
        // The seek to the last body record must succeed before paging has reached it.
        assertTrue(body.seekPage(last));
        body.resetToBase();
        char[] row = body.current();
        // row[1] and row[2] are the low and high halves of one int, expected to be last << 11; for
        // record 8 that is 16384.
        assertEquals(last << 11, row[1] | row[2] << 16);
        body.stop();

        TextPaginator help = new TextPaginator(reader, 10, 200);
        // This paginator starts at the first help record, so record 0 lies outside its bounds.
        help.start(3, 4, 30, reader.book.recordCount, font, 200, 10, 2);
        assertFalse(help.seekPage(0));
        help.stop();
    }

    @Test
    public void recordsOfAVolumeThatDoesNotOpenFailAndAreNotPaged() throws Exception {
        Emulator.startLoaded();
        // A null parent limits the loader to target/test-classes and the bootstrap classes. Names
        // ending "rio.2" resolve to nothing, and all others resolve through this test's own
        // loader.
        ClassLoader hiding = new URLClassLoader(new URL[] {new File("target/test-classes").toURI().toURL()}, null) {
            public URL getResource(String name) {
                return name.endsWith("rio.2") ? null : PaginatorTest.class.getResource("/" + name);
            }
        };
        final BookReader reader = new BookReader("rio", new ResourceStream(hiding.loadClass(Anchor.class.getName())), false);
        Emulator.startLoaded(); // waits for this reader's load
        // The test expects reading this record to fail.
        final int first = reader.book.records.recordNumbers[1];
        try {
            BookTest.text(reader, first);
            fail("a record of the missing volume was read");
        } catch (BookException expected) {
        }
        // Record 0 is in the first volume and still decodes to its source line.
        assertEquals(BookWriter.readSource().records.get(0), BookTest.text(reader, 0));

        final TextPaginator pages = new TextPaginator(reader, 10, 200);
        pages.start(3, 4, 30, first, Font.getDefaultFont(), 200, 10, 2);
        // waitFor gives up silently after about ten seconds, so the assertions below do the
        // checking.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return pages.lengthOf(first - 1) != pages.emptyMarker;
            }
        });
        assertTrue(pages.lengthOf(first - 1) > 0);
        assertEquals(pages.emptyMarker, pages.lengthOf(first));
        pages.stop();
    }
}
