/*
 * Decodes book records into rows of text on a background thread, so the reader can page through
 * them without waiting for decoding. A position packs a page number above pageBits and a row below
 * it; with 11 bits, page 5 row 3 is 5 << 11 | 3 = 10243. run() keeps pages from windowBefore pages
 * before the base page to windowAfter pages from it decoded into the caches, stores their row
 * counts in indexTable, and returns pages that leave the window to the pool. seek and the
 * canExtend methods move or widen that window. next, previous, current and awaitPage poll the
 * caches with sleeps until data appears or the wait budget runs out, then return null. indexLock
 * guards the base and window sizes shared with the thread, and stateLock guards the stop
 * handshake.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * Implements non-blocking text paginator.
 * </p>
 */

public final class TextPaginator implements Runnable {

	/**
	 * Eleven bits leave room for 2048 rows per page; offsetMask extracts the row.
	 */
	static private int pageBits = 11;       // number of significant bits in offset
	private int offsetMask = (1 << pageBits) -1;
	/**
	 * Value indexTable gives for a page whose row count is not yet known.
	 */
	public int emptyMarker = -1;
	public int capacity;
	private PageBuilder builder;            // breaks records into rows
	private CharArrayPool pool;             // text storage
	private CharCache pageCache;            // cache index= pagePos (as int), data= char[]
	private CharCache charCache;            // cache index= recordPos (as int), data= char[]
	private RecordBuffer recordBuffer;      // the record being decoded
	private BookReader reader;
	private String breakChars;              // separator, then the char that also ends a word
	private String encoding;
	private IndexValueDescriptor descriptor;
	private int position; // position >> pageBits == page
	private int basePosition;
	/**
	 * Set by seek; decides whether run() decodes the pages ahead of the base first or those behind
	 * it.
	 */
	private boolean forward;                // true - a<b, false - a>b
	private boolean stopRequested;
	private boolean finished;
	/**
	 * The first wait of any kind is allowed retries * 10 polls, later waits only retries.
	 */
	private boolean firstRead;
	private int retries;
	private int maxWait;
	private int sleepMillis;
	private int minPosition;                // min/max position for grading seeks
	private int maxPosition;
	private int windowBefore;               // size of caching window in pages
	private int windowAfter;
	private int totalCount;                 // total number of records in the book
	private int minPage;                    // min/max pages for limiting the caching window
	private int maxPage;
	/**
	 * Pages currently decoded; lastIndex below firstIndex means none.
	 */
	private int firstIndex;                 // current window on virtual pages
	private int lastIndex;
	private int width;                      // row width in pixels
	private IntToIntMap indexTable;         // page number -> number of rows in the page
	private Thread thread;                  // dedicated text pagination thread, run()
	private String indexLock = "Lock2";
	private String stateLock = "Lock1";

	/**
	 * retries is the poll count per wait after the first read, and sleepMillis the sleep per poll.
	 */
	public TextPaginator(BookReader reader, int retries, int sleepMillis) {
		this.reader = reader;
		this.retries = retries;
		this.sleepMillis = sleepMillis;
	}

	/**
	 * Must be called before the other methods. base is the starting page, the window is clamped to
	 * at least one page before it and two from it, and tableRows to at least three screens of
	 * lines.
	 */
	public final void start(int before, int after, int tableRows, int base,
	                        Font font, int width, int linesInText,  int indent) {
		this.basePosition = base << pageBits;
		windowBefore = (before < 1) ? 1 : before;
		windowAfter = (after < 2) ? 2 : after;
		this.width = width;
		this.breakChars = reader.book.index.breakChars;
		this.totalCount = reader.book.recordCount + reader.book.helpCount;
		this.encoding = reader.book.charSet;
		if (tableRows < 3 * linesInText) tableRows = 3 * linesInText;
		// An empty window makes the first pass of run() request every page it needs.
		lastIndex = base -1;
		firstIndex = base;
		this.descriptor = reader.book.index.descriptor;
		// Help pages follow the records, so a base in that area limits the window to help pages,
		// and otherwise to records.
		if (base >= reader.book.recordCount) {
			minPage = reader.book.recordCount;
			maxPage = reader.book.recordCount + reader.book.helpCount -1;
		} else {
			minPage = 0;
			maxPage = reader.book.recordCount -1;
		}
		// maxPosition points past row 0 of the last page until run() learns that page's row count.
		maxPosition = maxPage << pageBits | offsetMask;
		minPosition = minPage << pageBits;
		pageCache = new CharCache(tableRows);
		int size = before + after;
		indexTable = new IntToIntMap(size, emptyMarker);
		charCache = new CharCache(size); // charCache of rows before and after
		builder = new PageBuilder(font, width, breakChars, descriptor,
			charCache, pageCache, tableRows + size, totalCount, encoding,
		    pageBits, indent);
		pool = builder.pool;
		capacity = builder.capacity;
		int bufSize = reader.book.maxBytes;
		recordBuffer = new RecordBuffer(bufSize, descriptor);
		thread = new Thread(this);
		// Runs below Thread.NORM_PRIORITY, which is 5.
		thread.setPriority(4);
		forward = true;
		stopRequested = false;
		finished = false;
		firstRead = true;
		maxWait = retries * 10;
		thread.start();
	}

	/**
	 * Blocks, polling every sleepMillis, until run() has left its loop; only run() sets finished,
	 * so start must have been called first. The caches are dropped afterwards.
	 */
	public final void stop() {
		boolean complete = false;
		synchronized (stateLock) {
			stopRequested = true;
		}
		while (complete == false) {
			try {
				Thread.sleep(sleepMillis);
			} catch (InterruptedException me) {
				me.printStackTrace();
			}
			synchronized (stateLock) {
				complete = finished;
			}
		}
		releaseBuffers();
	}

	private void prefetchRange() {
		for (int i = firstIndex; i <= lastIndex; i++) fetchPage(i);
	}

	/**
	 * Hands a page's first record and each of its rows to the pool and removes them from the caches.
	 * The index entry is removed first, so a page is handed over only once. Pages that are not
	 * indexed are ignored.
	 */
	private void fetchPage(int pageNumber) {
		int rows;
		if ((rows = indexTable.get(pageNumber)) == emptyMarker) return;
		indexTable.remove(pageNumber);
		char[] firstRecord = charCache.get(pageNumber);
		charCache.remove(pageNumber);
		try {
			pool.release(firstRecord);
			for (int i = 0; i < rows; i++) {
			int recordOffset = pageNumber << pageBits | i;
				char[] record = pageCache.get(recordOffset);
				pageCache.remove(recordOffset);
				pool.release(record);
			}
		} catch (BookException be) {
			be.printStackTrace();
		}
	}

	private void releaseBuffers() {
		builder = null;
		pageCache = null;
		indexTable = null;
		charCache = null;
		recordBuffer = null;
	}

	/**
	 * Difference in whole pages, ignoring rows: a = 5 << 11 | 7 and b = 8 << 11 give 3.
	 */
	private static int pageDistance(int a, int b) {
		a = a >> pageBits;
		b = b >> pageBits;
		return b -a;
	}

	public final boolean canMoveBack() {
		if (position > minPosition) {
			return true;
		} else return false;
	}

	public final boolean canMoveForward() {
		if (position < maxPosition) {
			return true;
		} else return false;
	}

	/**
	 * Waits on charCache, which fetchPage treats as one entry per page keyed by page number, not
	 * on row data. The first miss widens the window toward the page on whichever side of the base
	 * it lies. After maxWait polls, null is returned.
	 */
	public final char[] awaitPage(int page) {
		int i = 0;
		char[] c = null;
		do {
			c = charCache.get(page);
			if (c == null) {
				if (i == 0) {
					int offset = page << pageBits;
					canExtendAhead(offset);
					canExtendBack(offset);
				}
				try {
					Thread.sleep(sleepMillis);
					i++;
				} catch (InterruptedException me) {
					me.printStackTrace();
				}
			}
		} while (c == null && i < maxWait);
		return c;
	}

	public final void resetToBase() {
		position = basePosition;
	}

	public final char[] current() {
		return waitForPage(position);
	}

	/**
	 * position moves only when the row's data arrives. On a miss the window is widened ahead and
	 * the wait repeated once. Returns null at the end of the range or on timeout.
	 */
	public final char[] next() {
		char[] data = null;
		int nextPosition = nextPosition(position);
		if (nextPosition >= 0) {
			if ((data = waitForPage(nextPosition)) != null) {
				position = nextPosition;
			} else {
				canExtendAhead(nextPosition);
				if ((data = waitForPage(nextPosition)) != null) {
					position = nextPosition;
				}
			}
		}
		return data;
	}

	/**
	 * Only ever grows windowAfter, and run() reacts to that change by decoding further. Example:
	 * base page 10, windowAfter 2, offset on page 14 gives newSize 5, so pages 10 to 14 get
	 * covered. Offsets behind the base are ignored.
	 */
	private boolean canExtendAhead(int offset) {
		int localBase;
		int localWindowAfter;
		synchronized (indexLock) {
			localBase = basePosition;
			localWindowAfter = windowAfter;
		}
		if (offset < localBase) return false;
		int newSize = pageDistance(localBase, offset) + 1;
		if (newSize > localWindowAfter) {
			synchronized (indexLock) {
				windowAfter = newSize;
			}
			return true;
		}
		return false;
	}

	/**
	 * Mirror of next; a miss widens the window behind the base.
	 */
	public final char[] previous() {
		char[] data = null;
		int previousPosition = previousPosition(position);
		if (previousPosition >= 0) {
			if ((data = waitForPage(previousPosition)) != null) {
				position = previousPosition;
			} else {
				canExtendBack(previousPosition);
				if ((data = waitForPage(previousPosition)) != null) {
					position = previousPosition;
				}
			}
		}
		return data;
	}

	private boolean canExtendBack(int offset) {
		int localBase;
		int localWindowBefore;
		synchronized (indexLock) {
			localBase = basePosition;
			localWindowBefore = windowBefore;
		}
		if (offset > localBase) return false;
		int newSize = pageDistance(offset, localBase) + 1;
		if (newSize > localWindowBefore) {
			synchronized (indexLock) {
				windowBefore = newSize;
			}
			return true;
		}
		return false;
	}

	/**
	 * Polls pageCache by full position. The first call of this, nextPosition or previousPosition
	 * uses the long first budget and cuts maxWait to retries.
	 */
	private char[] waitForPage(int page) {
		char[] c = null;
		int i = 0;
		do {
			c = pageCache.get(page);
			if (c == null) {
				try {
					Thread.sleep(sleepMillis);
				} catch (InterruptedException me) {
					me.printStackTrace();
				}
				i++;
			}
		} while (c == null && i < maxWait);
		if (firstRead) {
			firstRead = false;
			maxWait = retries;
		}
		return c;
	}

	/**
	 * Moves only the base, and so the window run() maintains; position follows only after
	 * resetToBase. The range is half-open at maxPosition.
	 */
	public final boolean seek(int target) {
		if (target < minPosition || target >= maxPosition) return false;
		forward = (target >= basePosition);
		synchronized (indexLock) {
			basePosition = target;
		}
		return true;
	}

	public final boolean seekPage(int target) {
		return seek(target << pageBits);
	}

	/**
	 * Needs the current page's row count, waiting for it and widening the window on the first
	 * miss. Past the last row it steps to row 0 of the next page: with 3 rows, row 2 of page 4
	 * gives page 5 row 0. On maxPage, or on timeout, it returns -1.
	 */
	private int nextPosition(int offset) {
		int page = offset >> pageBits;
		offset = offset & offsetMask;
		int rows = 0;
		int k = 0;
		do {
			rows = indexTable.get(page);
			if (rows == emptyMarker) {
				try {
					if (k == 0) canExtendAhead(page << pageBits);
					Thread.sleep(sleepMillis);
					k++;
				} catch (InterruptedException me) {
					me.printStackTrace();
				}
			}
		} while (rows == emptyMarker && k < maxWait);
		if (firstRead) {
			firstRead = false;
			maxWait = retries;
		}
		if (rows == emptyMarker) return -1;
		if (offset >= rows -1) {
			if (page == maxPage) return -1;
			page++;
			offset = 0;
		} else offset++;
		return (page << pageBits | offset);
	}

	/**
	 * Within a page it just decrements the row without waiting. From row 0 it needs the previous
	 * page's count: page 7 row 0, with 4 rows on page 6, yields 6 << 11 | 3. Returns -1 below
	 * minPage or on timeout.
	 */
	private int previousPosition(int offset) {
		int rows = 0;
		int page = offset >> pageBits;
		if ((offset = offset & offsetMask) <= 0) {
			page--;
			if (page < minPage) return -1;
			int k = 0;
			do {
				rows = indexTable.get(page);
				if (rows == emptyMarker) {
					try {
						if (k == 0) canExtendBack(page << pageBits);
						Thread.sleep(sleepMillis);
						k++;
					} catch (InterruptedException me) {
						me.printStackTrace();
					}
				}
			} while (rows == emptyMarker && k < maxWait);
			if (firstRead) {
				firstRead = false;
				maxWait = retries;
			}
			if (rows == emptyMarker) return -1;
			offset = rows -1;
		} else offset --;
		return (page << pageBits | offset);
	}

	/**
	 * Each pass snapshots base and window sizes under indexLock, and only sleeps unless one of
	 * them changed.
	 */
	public final void run() {
		boolean finish = false;
		int localBase = -1;
		int localWindowBefore = -1;
		int localWindowAfter = -1;
		IntStack pageStack = new IntStack(2 * (windowBefore + windowAfter));
		while (finish == false) {
			boolean resized = false;
			int localLastPage;
			int localFirstPage;
			synchronized (indexLock) {
				if (localBase != basePosition
				        || localWindowBefore != windowBefore
				        || localWindowAfter != windowAfter) resized = true;
				localBase = basePosition;
				localWindowBefore = windowBefore;
				localWindowAfter = windowAfter;
			}
			synchronized (stateLock) {
				if (stopRequested) break;
			}
			if (resized == false) {
				try {
					Thread.sleep(sleepMillis);
				} catch (InterruptedException ie) {}
				continue;
			}

			// The wanted range is windowBefore pages before the target and windowAfter pages from
			// it, clipped to the page limits.
			int targetPage = localBase >> pageBits;
			localLastPage = targetPage + localWindowAfter -1;
			if (localLastPage > maxPage) localLastPage = maxPage;
			localFirstPage = targetPage - localWindowBefore;
			if (localFirstPage < minPage) localFirstPage = minPage;

			// If old and new ranges overlap, only pages falling off either end are released.
			// Otherwise the whole old range is released and the window restarts empty at the
			// target.
			if (localLastPage >= firstIndex && localFirstPage <= lastIndex) {
				while (lastIndex > localLastPage) fetchPage(lastIndex--);
				while (firstIndex < localFirstPage) fetchPage(firstIndex++);
			} else {
				prefetchRange();
				lastIndex = targetPage -1;
				firstIndex = targetPage;
			}

			// Both fill methods push onto a stack, so what is pushed last is decoded first. When
			// moving forward, the ahead pages, nearest first, come before the behind pages.
			if (forward) {
				fillBehind(targetPage, localWindowBefore, pageStack);
				fillAhead(targetPage, localWindowAfter -1, pageStack);
			} else {
				fillAhead(targetPage, localWindowAfter -1, pageStack);
				fillBehind(targetPage, localWindowBefore, pageStack);
			}
			while (pageStack.isEmpty() == false) {
				synchronized (stateLock) {
					if (stopRequested) {
						finish = true;
						break;
					}
				}
				// The page number travels in recordBuffer.query, and the rows are indexed under
				// the number peeked back from it after the read.
				int pageToFetch = pageStack.pop();
				recordBuffer.query.pushInt(pageToFetch);
				try {
					recordBuffer = reader.readRecord(recordBuffer);
				} catch (IOException ie) {
					ie.printStackTrace();
					continue;
				} catch (BookException br) {
					br.printStackTrace();
					continue;
				}
				int rows = builder.build(recordBuffer);
				// Once the last page is built, maxPosition narrows to its final row.
				if (pageToFetch == maxPage) maxPosition = (maxPage << pageBits) | (rows -1);
				indexTable.put(recordBuffer.query.peekInt(), rows);
			}
			// firstIndex and lastIndex keep the old range until here, because the fill methods use
			// them to skip pages already decoded.
			firstIndex = localFirstPage;
			lastIndex = localLastPage;
			Thread.yield();
		}
		synchronized (stateLock) {
			finished = true;
		}
	}

	private void fillAhead(int base, int size, IntStack pageStack) {
		int targetLast = base + size;
		if (targetLast > maxPage) targetLast = maxPage;
		// Pushing from the far end down leaves the page just after lastIndex on top, so pages pop
		// in ascending order.
		for (int i = targetLast; i > lastIndex; i--) {
			pageStack.push(i);
		}
	}

	private void fillBehind(int base, int size, IntStack pageStack) {
		int targetFirst = base - size;
		if (targetFirst < minPage) targetFirst = minPage;
		// Pushing upward leaves firstIndex - 1 on top, so behind pages pop nearest first.
		for (int i = targetFirst; i < firstIndex; i++) {
			pageStack.push(i);
		}
	}

	public static int getPageBits() {
		return pageBits;
	}

	/**
	 * Row count of a decoded page, or emptyMarker.
	 */
	public final int lengthOf(int index) {
		return indexTable.get(index);
	}
}
