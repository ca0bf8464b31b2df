/*
 * Checks the record stores behind AppSettings and BookmarkSaver by reopening them through RMS. The
 * settings test counts records in "Preferences", sets INDENT_SIZE twice and SHOWHEADER once, and
 * flushes. It then loads a fresh AppSettings to see that the last value wins, an untouched key
 * keeps its value and the record count does not change. The bookmark test runs the saver twice and
 * expects one record in "BookMarks" with a later time.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 10 and 11: settings and the bookmark entry survive in their record stores. */
public class StoresTest {

    @Test
    public void settingsComeBackFromTheStoreWithoutGrowingIt() throws Exception {
        Emulator.start();
        AppSettings settings = AppSettings.getInstance();
        // the emulator's store is one object per name: close the settings' use before opening it
        settings.flush();
        int count = records("Preferences");
        assertTrue(count > 0);
        settings.setInt("INDENT_SIZE", 5);
        settings.setBoolean("SHOWHEADER", false);
        settings.setInt("INDENT_SIZE", 7);
        settings.flush();

        // A new instance rather than getInstance, so the values come from the store and not from
        // the shared object.
        AppSettings reloaded = new AppSettings();
        reloaded.load();
        assertEquals(7, reloaded.getInt("INDENT_SIZE"));
        assertFalse(reloaded.getBoolean("SHOWHEADER"));
        assertTrue(reloaded.getBoolean("RIGHT_PAGE"));
        assertEquals(count, records("Preferences"));
    }

    @Test
    public void bookmarkEntryIsWrittenOnceThenUpdated() throws Exception {
        Emulator.start();
        BookmarkSaver saver = BookmarkSaver.getInstance();
        saver.run();
        long first = storedTime();
        // The pause lets the second stored time differ from the first.
        Thread.sleep(20);
        saver.run();
        assertEquals(1, records("BookMarks"));
        assertTrue(storedTime() > first);
    }

    private static long storedTime() throws Exception {
        RecordStore store = RecordStore.openRecordStore("BookMarks", false);
        // Opened without create, so a missing store throws; the single record is taken from the
        // enumeration.
        byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        // The time is read as a long at byte offset 12 of the record.
        return DataUtil.getLong(data, 12);
    }

    private static int records(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        int n = store.getNumRecords();
        store.closeRecordStore();
        return n;
    }
}
