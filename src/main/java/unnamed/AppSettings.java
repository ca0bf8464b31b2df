package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Persistent storage for user preferences (font settings, color themes, and UI
 * options such as header display and right-page orientation).
 * <p>
 * Setting values are saved and retrieved based on the key names.
 */
public final class AppSettings {
	/**
	 * Built eagerly at class load, so the store is created before load() is ever called.
	 */
	private static final AppSettings instance = new AppSettings();

	public RecordCache store;
	private Hashtable values;
	
	private int[] recordRange;
	private int[] recordMarks;

	private int initialCapacity = 32;

	/**
	 * Constructor, instantiated by the Singleton pattern.
	 */
	public AppSettings() {
		store = new RecordCache("Preferences", initialCapacity);
	}

	/**
	 * Closes the underlying store.
	 */
	public final void flush() {
		store.commit();
	}

	/**
	 * Opens the store and reads the setting values from it. An empty store
	 * gets the default values.
	 */
	public final void load() {
		// The store must be opened and filled here before any getter runs; until then values is
		// null.
		store.open();
		// An empty store means first run: defaults are written, each one also persisted by
		// putValue.
		if (store.size() == 0) {
			values = new Hashtable(initialCapacity);
			setDefaults();
		} else {
			loadEntries();
		}
	}

	private void loadEntries() {
		Hashtable storedEntries = store.records;
		Setting newSetting;
		StoredRecord storedSetting;
		values = new Hashtable(storedEntries.size());
		for (Enumeration k = storedEntries.keys(); k.hasMoreElements();) {
			storedSetting = (StoredRecord) storedEntries.get(k.nextElement());
			// Records flagged as deleted are skipped, so a key whose last record was deleted reads
			// as missing.
			if (!storedSetting.isDeleted()) {
				newSetting = new Setting(this, storedSetting);
				values.put(newSetting.key, newSetting);
			}
		}
	}

	/**
	 * Get Singleton instance of the book settings
	 */
	public static AppSettings getInstance() {
		return instance;
	}

	private void setDefaults() {
		// Font defaults come from the device, so the first stored font matches the platform
		// default font.
		Font f = Font.getDefaultFont();
		putValue("FONT_FACE", "" + f.getFace());
		putValue("FONT_STYLE", "" + f.getStyle());
		putValue("FONT_SIZE", "" + f.getSize());
		// Colors are stored as decimal RGB ints; 16777215 is 0xFFFFFF and 128 is 0x000080.
		putValue("TEXTCOLOR", "128");
		putValue("HEADERCOLOR", "13434879");
		putValue("PAGECOLOR", "16777215");
		putValue("FOCUSCOLOR", "65535");
		putValue("SELECTCOLOR", "16766720");
		putValue("BORDERCOLOR", "128");
		putValue("THEME_ID", "0");
		// "true " carries a trailing space so both boolean strings are five characters long;
		// getBoolean only tests the prefix.
		putValue("SHOWHEADER", "true ");
		putValue("VIEWER_CALIBRATED", "false");
		putValue("MSECWAIT", "10");
		putValue("INDENT_SIZE", "2");
		putValue("VIEWER_CLOCK_ON", "false");
		putValue("RIGHT_PAGE", "true ");
		putValue("START_RECORD", "0");
		putValue("BOOK_MARK_SORT_ORDER", "2");
		putValue("BOOK_MARK_SORT_SENSE", "false");
		putValue("QUOTE_MASTER_ON", "true ");
		putValue("SEARCH_CALIBRATED", "false");
		putValue("DECODE_RATE", "0");
		putValue("LONGEST_CALIBRATION", "0");
		putValue("FIRST_SEARCH_CHAPTER", "0");
		putValue("LAST_SEARCH_CHAPTER", "1");
		putValue("SEARCH_STRING", "");
	}

	/**
	 * Set Font values from a Font object.
	 */
	public final void setFont(Font f) {
		putValue("FONT_FACE", "" + f.getFace());
		putValue("FONT_STYLE", "" + f.getStyle());
		putValue("FONT_SIZE", "" + f.getSize());
	}

	/**
	 * Map setting values to a Font object.
	 * 
	 * @return Font instance
	 */
	public final Font getFont() {
		// Throws NumberFormatException if a font key is missing, because getString then returns
		// null.
		return Font.getFont(Integer.parseInt(getString("FONT_FACE")), Integer.parseInt(getString("FONT_STYLE")), Integer.parseInt(getString("FONT_SIZE")));
	}

	/**
	 * Insert or update a setting value using a boolean type.
	 */
	public final void setBoolean(String key, boolean b) {
		// Same five-character encoding as the defaults: "true " or "false".
		putValue(key, (b ? "true " : "false"));
	}

	/**
	 * Get the setting value as a boolean; false when the key is missing.
	 */
	public final boolean getBoolean(String key) {
		String s;
		if ((s = getString(key)) == null)
			return false;
		return (s.startsWith("true"));
	}

	/**
	 * Insert or update a setting value using an integer type.
	 */
	public final void setInt(String key, int i) {
		putValue(key, "" + i);
	}

	/**
	 * Map setting values to an integer; -1 when the key is missing.
	 */
	public final int getInt(String key) {
		String s;
		if ((s = getString(key)) == null)
			return -1;
		// A stored value that is not a decimal integer throws NumberFormatException here.
		return Integer.parseInt(s);
	}

	/**
	 * Used for strings and as low-level interface to get boolean, integer and
	 * Font types.
	 */
	private String getString(String key) {
		Setting setting;
		if ((setting = (Setting) values.get(key)) == null)
			return null;
		return setting.value;
	}

	/**
	 * Update or insert to the settings map and update the persistent storage.
	 */
	private void putValue(String key, String value) {
		Setting setting;
		// Insert or update in memory; either way the full setting is written to the store at once.
		if ((setting = (Setting) values.get(key)) == null) {
			setting = new Setting(this, key, value);
			values.put(key, setting);
		} else {
			setting.value = value;
		}
		store.writeRecord(setting.toBytes());
	}

	
	/** 
	 * Get the user's preferred start record and range.
	 */
	public final int[] getRecordRange() {
		if (recordRange == null) {
			// Built once from START_RECORD; later changes to the setting do not refresh this
			// cached array.
			recordRange = new int[2];
			recordRange[0] = getInt("START_RECORD");
			recordRange[1] = 0;
		}
		return recordRange;
	}
	
	/** 
	 * Get the start record marks, created on first use from the stored start record.
	 */
	public final int[] getRecordMarks() {
		// Hands out the cached array itself, so callers that change it change what saveStartRecord
		// writes.
		if (recordMarks == null) {
			recordMarks = new int[2];
			recordMarks[0] = getInt("START_RECORD");
			recordMarks[1] = 0;
		}
		return recordMarks;
	}

	/** Set the user's preferred start record. 
	 *  Save it in the settings database.
	 */
	public final void saveStartRecord() {
		// Nothing is saved unless getRecordMarks has created the marks first.
		if (recordMarks == null)
			return;
		setInt("START_RECORD", recordMarks[0]);
	}
}
