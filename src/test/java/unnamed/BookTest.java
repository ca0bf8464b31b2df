package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class BookTest {

    static BookReader startedReader() throws Exception {
        Emulator.start();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return BookReader.isLoaded();
            }
        });
        assertTrue("book loaded", BookReader.isLoaded());
        Field f = MainCanvas.class.getDeclaredField("session");
        f.setAccessible(true);
        return (BookReader) f.get(MainCanvas.getInstance());
    }

    static String text(BookReader reader, int record) throws Exception {
        RecordBuffer buffer = new RecordBuffer(reader.book.maxBytes, reader.book.index.descriptor);
        buffer.query.pushInt(record);
        reader.readRecord(buffer);
        return new String(buffer.bytes, 0, buffer.length, "UTF-8");
    }

    @Test
    public void shippedBookLoadsAndRecordsDecodeToTheirSource() throws Exception {
        BookReader reader = startedReader();
        BookWriter.Source source = BookWriter.readSource();
        assertEquals(source.bodyRecords, reader.book.recordCount);
        assertEquals(source.records.size() - source.bodyRecords, reader.book.helpCount);
        // every record through all volumes, help records last, then back to the first volume
        for (int r = 0; r <= source.records.size(); r++) {
            int record = r % source.records.size();
            assertEquals(source.records.get(record), text(reader, record));
        }
    }
}
