package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * BookReader provides access to the book's paged data. An instance represents a
 * single opened book, and provides the data access to the book's contents,
 * as well as the book's layout grammar and header. The book is loaded in a
 * background thread.
 * <p>
 * The book's volume set descriptor is used to track the volume files that are 
 * accessed by the book.
 */
public final class BookReader implements Runnable {

	public BookHeader book;
	
	//  current volume and its buffers
	private VolumeSetDescriptor volumeSet;
	private PageIndex pageIndex;
	public VblIndex keyIndex;
	/**
	 * Largest record byte size; the page buffer is sized to it.
	 */
	private int maxRecordBytes; // maximum bytes in a paged record
	private TextBuffer pageBuffer;
	private BitReader volumeMap;
	private ChunkReader currentVolume;
	private int currentVolumeIndex;
	private int volumeStartRecord;
	private int volumeEndRecord;
	// first record of the current volume, base for record displacements
	private int currentRecord;
	// fully loaded volumes
	private ChunkReader[] volumes;
	private boolean allVolumesLoaded;

	// loading
	private ResourceStream source;
	private IndexValueDescriptor context;
	
	// line formatter
	private static int[] lineState;
	private static char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

	// loading synchronization
	public static boolean loaded;
	private static String bookName;
	private static boolean preloadAll;
	
	// attempt counter
	private int attempt;
	private int maxAttempts = 4;
	
	public BookReader(String bookName, ResourceStream source, boolean preloadAll) {
		this.source = source;
		BookReader.loaded = false;
		BookReader.bookName = bookName;
		BookReader.preloadAll = preloadAll;
		
		Thread thread = new Thread(this);
		// Below normal priority so loading gives way to the UI thread.
		thread.setPriority(4);
		thread.start();
	}

	/** 
	 * In separate thread, load book header, grammar, etc.
	 * On failure, try several times to open and initialize data.
	 * After successful or failed attempts, synchronized to signal state.
	 */
	public final void run() {
		attempt = 0;
		// Up to maxAttempts tries, each one after the stream is closed, data released and a
		// one-second pause.
		while ((!BookReader.loaded) && (attempt < maxAttempts)) {
			loadBook();
			attempt++;
			if (BookReader.loaded) {
				break;
			}
			try {
				source.close();
			} catch (IOException ioe) {}
			
			releaseData();
			System.gc();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void loadBook() {
		try {
			// read the binary book grammar
			boolean opened = source.open("/TalraRio/" + bookName + ".10g");
			// One retry after 200 ms; the result of the retry is not checked, so a failure shows
			// up later as an exception.
			if (!opened) {
				Thread.sleep(200);
				source.open("/TalraRio/" + bookName + ".10g");
			}
			pageIndex = new PageIndex(new Grammar(source), false);
			
			// read the binary book header
			opened = source.open("/TalraRio/" + bookName + ".10h");
			if (!opened) {
				Thread.sleep(200);
				source.open("/TalraRio/" + bookName + ".10h");
			}
			book = new BookHeader(source);
			source.close();
			volumeSet = book.records;
			maxRecordBytes = book.maxBytes;
			keyIndex = book.index;
			context = book.index.descriptor;
			// One state slot per field except the last.
			lineState = new int[context.fieldCount - 1];
			pageBuffer = new TextBuffer(maxRecordBytes);
			// reset the current volume so that the next load reads it
			currentVolumeIndex = Integer.MIN_VALUE;
			volumeStartRecord = Integer.MAX_VALUE;
			volumeEndRecord = Integer.MIN_VALUE;
			volumes = null;
			allVolumesLoaded = false;
			// load all volumes only when ten times the book size is free
			long memory = Runtime.getRuntime().freeMemory();
			// e.g. a 200000-byte book needs over 2000000 free bytes before all volumes are kept in
			// memory.
			long need = 10*volumeSet.sizeInBytes;
			if ((preloadAll) && (memory > need)) {
				loadAllVolumes();
				System.out.println(" All book volumes have been read.");
			} else {
				loadVolume(0, true);
			}

		} catch (Throwable t) {
			return;
		}
		// no error: the book is loaded
		synchronized(BookReader.class) {
			BookReader.loaded = true;
		}
	}

	public synchronized static boolean isLoaded() {
		return BookReader.loaded;
	}
	
	/**
	 * Volume loader failed to initialize. Release references to prepare for
	 * subsequent load attempt. 
	 */
	private void releaseData() {
		book = null;
		volumeSet = null;
		pageIndex = null;
		keyIndex = null;
		pageBuffer = null;
		volumeMap = null;
		currentVolume = null;
		context = null;
		lineState = null;
	}
		
	/**
	 * Load every volume and keep them all in memory.
	 * 
	 * @throws BookException
	 * @throws IOException
	 */
	private void loadAllVolumes()
		throws BookException, IOException 
	{
		volumes = new ChunkReader[volumeSet.volumeCount];
		for (int i=0; i<volumeSet.volumeCount; i++)
			volumes[i] = loadVolume(i, true);
		allVolumesLoaded = true;
	}
	
	private ChunkReader loadVolume(int index, boolean created)
		throws BookException, IOException 
	{
		// Only read if the volume index is different from the current one.
		if (index == currentVolumeIndex) {
			return currentVolume;
		}
		// Index volumeCount passes this check and then fails on the arrays below.
		if ((index < 0) || (index > volumeSet.volumeCount)) {
			throw new BookException(" Cannot obtain volume descriptor for volume " + index);
		}
		ChunkReader volume = null;
		if (allVolumesLoaded) {
			volume = volumes[index];
		} else {
			// Read file and open volume, reusing the existing buffer if possible. 
			// Length of compressed data varies so use the largest size.
			boolean opened = source.open("/TalraRio/" + volumeSet.names[index]);
			if (!opened) {
				// A source that does not open leaves the current volume unchanged.
				throw new BookException(" Cannot open volume " + volumeSet.names[index]);
			}
			// reuse currently allocated reader volume buffer if possible.
			if ((currentVolume != null) && (!created)) {
				volume = currentVolume.readFrom(source);
			} else {
				volume = new ChunkReader(source, volumeSet.maxSize);
			}
			source.close();
		}
			
		// Cache as current volume and populate the volume descriptor for index lookups
		currentVolume = volume;
		currentVolumeIndex = index;
		volumeStartRecord = volumeSet.recordNumbers[index];
		// The end record is inclusive, e.g. start 100 and count 50 give 149.
		volumeEndRecord = volumeStartRecord + volumeSet.recordCounts[index] - 1;
		keyIndex.setLevel(volume.section);
		currentRecord = volumeStartRecord;
		if (volumeMap == null) {
			volumeMap = new BitReader(volume.data);
		} else {
			volumeMap.setBuffer(volume.data);
		}
		return volume;
	}

	/**
	 * Translate the query to a record displacement in the current volume, or
	 * a negative value when there is no record.
	 * 
	 * @param query
	 * @return
	 * @throws BookException
	 */
	private long locateRecord(ValueStack query)
		throws BookException, IOException
	{
		int index;
		// lookup record by key or value
		if ((index = query.peekInt()) < 0) {
			index = keyIndex.search(query);
			query.pushInt(index);
		}
		else keyIndex.encode(query, index);
		// verify index of located value
		if (index < 0) return index;
		// figure range for volume
		if ((index < volumeStartRecord) || (index > volumeEndRecord)) {
			// set new volume
			int volume = volumeSet.findVolume(index);
			if (volume < 0) {
				throw new BookException(" RandomAccessBook.getRecordOffset : volume not found for record " + index);
			}
			// load correct volume
			loadVolume(volume, false);
		}
		// resolve index for strings and return displacement
		String[] strings = keyIndex.lookupStrings(query);
		// cache string values
		for (int i=0; i<query.size-1; i++)
			if (keyIndex.hasStrings(i)) 
				query.setString(i, strings[i]);
		// The displacement is relative to the first record of the loaded volume.
		return keyIndex.getValue(index - currentRecord);
	}	
	
	
	public final int readRecordIndex(ValueStack query)
		throws BookException
	{
		return keyIndex.search(query);
	}

	/*------ Reader methods ---------*/

	public final RecordBuffer readRecord(RecordBuffer record)
		throws BookException, IOException
	{
		long displacement;
		// A negative displacement returns the record with length zero instead of throwing.
		if ((displacement = locateRecord(record.query)) < 0) {
			// No record displacement: return the record with a zero length.
			record.length = 0;
			return record;
		}
		// set read coordinates
		try {
			volumeMap.seek(displacement);
		} catch (IOException e) {
			throw new BookException(" Cannot seek to record displacement " + displacement);
		}
		// prepare the buffer for the record
		pageBuffer.setRecord(record);
		pageBuffer.reset();
		// get compressed data, expand and set text data
		pageIndex.decode(volumeMap, pageBuffer);
		pageBuffer.finish();
		return pageBuffer.build();
	}
	
	public final void releaseRecord(ValueStack record) {
		keyIndex.resolveStrings(record);
	}
	
	public final ValueStack selectRecord(ValueStack record, int index)
		throws BookException 
	{
		keyIndex.encode(record, index);
		return record;
	}
	
	
	static public StringBuffer formatLine(ValueStack keyValues, int innerKeyCount, StringBuffer sb, int width, Font font, boolean compress)
	{
		// A static buffer shared by all callers, so formatLine is not reentrant.
		if (lineState == null) lineState = new int[keyValues.size-1];
		boolean changed;
		//initialize
		for (int k=0; k<lineState.length; k++) 
		{
			// State codes: -1 prints the number, 0 or more is the offset into a '|'-separated
			// string substitute, -2 leaves the field out.
			if (k <= innerKeyCount) {
				lineState[k] = -1;
				if ((keyValues.strings != null) && (keyValues.strings[k] != null)) 
					lineState[k] = 0; // value at the field level may be replaced by string substitute
			} else {
				lineState[k] = -2; // field left out of the line
			}
		}

		int currentWidth = measureLine(keyValues, lineState, font);

		if (currentWidth <= width) {
			return appendLine(sb, keyValues, lineState);
		}

		// attempt solution using substrings
		changed = false;
		// At most five passes that step each substitute to its next '|' alternative, stopping once
		// a pass changes nothing.
		for (int wrap=0; wrap<5; wrap++) {
			for (int k=0; k<=innerKeyCount; k++) {
				int bar;
				if ( (lineState[k] >= 0) &&
						((bar = keyValues.strings[k].indexOf('|', lineState[k])) > 0) ) {
					changed = true;
					lineState[k] = bar + 1;
					
					currentWidth = measureLine(keyValues, lineState, font);
					
					if (currentWidth <= width) 
						return appendLine(sb, keyValues, lineState);
				}
			}
			if (!changed) break;
		}

		// Last opportunity to fit
		int start = 0;
		int end = innerKeyCount;
		int inc = 1;
		// Fields are dropped from the front when compressing and from the back otherwise; the end
		// index itself is never dropped.
		if (!compress) {
			start = innerKeyCount;
			end = 0;
			inc = -1;
		}
		for (int k=start; k != end; k+=inc) {
			if (lineState[k] > -2) {
				lineState[k] = -2;

				currentWidth = measureLine(keyValues, lineState, font);

				if (currentWidth <= width) 
					return appendLine(sb, keyValues, lineState);
			}
		}
		// When nothing fits, the shortest tried line is returned even though it is too wide.
		return appendLine(sb, keyValues, lineState);
	}
	
	// append string representation of line to existing string buffer
	private static StringBuffer appendLine(StringBuffer sb, ValueStack keyValues, int[] lineState)
	{
		for (int k=0; k<lineState.length; k++) {
			
			// A ':' goes before every shown field except the first slot.
			if ((k > 0) && (lineState[k] >= -1)) 
				sb.append(':');
			
			if (lineState[k] == -1) {
				sb.append("" + keyValues.values[k]);
			
			} else if (lineState[k] >= 0) {
				int end;
				if ((end = keyValues.strings[k].indexOf('|', lineState[k])) == -1) 
					end = keyValues.strings[k].length();
				sb.append(keyValues.strings[k].substring(lineState[k], end));
			} 
		}
		return sb;
	}
	
	private static int measureLine(ValueStack keyValues, int[] lineState, Font font) 
	{
		int width = 0;
		for (int k=0; k<lineState.length; k++) {
			if ((k > 0) && (lineState[k] > -2)) {
				width += font.charWidth(':');
			}
				
			if (lineState[k] >= 0) { // measure string substitute
				int end;
				if ((end = keyValues.strings[k].indexOf('|', lineState[k])) == -1) {
					end = keyValues.strings[k].length();
				}
				width += font.substringWidth(keyValues.strings[k], lineState[k], (end - lineState[k]));
				
			} else if (lineState[k] == -1) { // measure number
				int length = countDigits(keyValues.values[k]);
				for (int i=0; i<length; i++) {
					width += font.charWidth(digits[digitAt(keyValues.values[k], i)]);
				}
			}
		}
		return width;
	}

	/**
	 * Number of decimal digits of a value.
	 * 
	 * @param value
	 * @return
	 */
	private static int countDigits(int value) {
		int n = 9;
        int length = 1;
        // e.g. 12345 passes 9, 99, 999 and 9999, giving 5; zero and negative values count as 1.
        while (value > n) {
            n = 10*n + 9;
            length++;
        }
        return length;
	}
	
	/**
	 * Decimal digit of the value at the given place, counted from the ones place.
	 *  
	 * @param value
	 * @param digit
	 * @return
	 */
	private static int digitAt(int value, int digit) {
		for (int i = 0; i<digit; i++) {
			value /= 10;
		}
		// digitAt(123, 0) is 3 and digitAt(123, 2) is 1.
		return value % 10;
	}
}
