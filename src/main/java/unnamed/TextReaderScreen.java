package unnamed;

import TalraRio.TalraRio_2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextReaderScreen implements Screen {
  private BookReader book;
  private TextPaginator paginator;
  private TalraRio_2 app;
  private int totalRecords;

  private int canvasHeight;
  private int usableHeight; // height of the area painted with the page color
  private int textX;
  private int screenWidth;
  private int lineHeight;
  private int linesPerPage;
  private int visibleRows; // linesPerPage minus header row (if shown)

  private Font font;
  private char[][] lineBuffers; // ring-buffer of rendered lines

  private int indent;
  private char[] headerText;
  private int topRow; // ring-buffer index of the first visible line

  private int bottomRow; // ring-buffer index of the current bottom-most line
  private int scrollAmount;

  // Each line position is an int stored in chars 1 (low 16 bits) and 2 (high 16 bits).
  // The record index sits above bitShift, the line index within the record below it;
  // lineMask / highBitsMask extract the two parts.
  private int bitShift;
  private int lineMask;
  private int highBitsMask;

  private Command backCommand;
  private Command markCommand;
  private Command exitCommand;
  private Command settingsCommand;

  private boolean hasMark;
  private boolean showHeader;
  private boolean rightPage;
  private int headerColor;
  private int pageColor;
  private int textColor;
  private int borderColor;
  private int bufferSize;
  private int chunkSize;
  private CharArrayPool bufferPool;

  private int endMarker; // sentinel value returned by paginator.lengthOf()
  private int lastHeaderLine; // last record whose text was loaded for the header
  private int returnId;
  private AppSettings settings;
  private MainCanvas displayHost;
  private boolean atEnd; // true when the start record lies beyond the body records
  private int bodyRecords;
  private int helpRecords;

  public TextReaderScreen(
      BookReader book, TalraRio_2 app, boolean bookmarkMustBeLoaded, int returnId) {
    this.returnId = returnId;
    this.app = app;
    this.book = book;
    settings = AppSettings.getInstance();
    displayHost = MainCanvas.getInstance();
    initLayout();
  }

  private void initLayout() {
    // Load display preferences from the settings
    font = settings.getFont();
    textColor = settings.getInt("TEXTCOLOR");
    headerColor = settings.getInt("HEADERCOLOR");
    pageColor = settings.getInt("PAGECOLOR");
    borderColor = settings.getInt("BORDERCOLOR");
    showHeader = settings.getBoolean("SHOWHEADER");
    indent = settings.getInt("INDENT_SIZE");
    rightPage = settings.getBoolean("RIGHT_PAGE");
    settings.getBoolean("QUOTE_MASTER_ON");
    textX = 1;
    // Restore persisted reading position

    int[] position = settings.getRecordMarks();
    int startRecord = position[0];
    // Read the record counts from the book
    bodyRecords = book.book.recordCount;
    helpRecords = book.book.helpCount;
    totalRecords = bodyRecords + helpRecords;
    // A start record at or past bodyRecords lies in the extra records after the body, which
    // switches to the atEnd mode used by clamping, header parsing and the reduced command set.
    atEnd = startRecord >= bodyRecords;
    startRecord = clampPage(startRecord);
    // A mark only counts while reading body records.
    hasMark = position[1] != 0 && !atEnd;
    book.keyIndex.breakChars.charAt(0);
    // Register soft-key commands
    backCommand = new Command("Back", Command.BACK, 1);
    exitCommand = new Command("Exit", Command.EXIT, 1);
    markCommand = new Command("Mark", Command.SCREEN, 2);
    settingsCommand = new Command("Settings", Command.SCREEN, 3);
    addCommands();

    // Query hardware canvas geometry
    screenWidth = displayHost.getWidth();
    canvasHeight = displayHost.getHeight();
    lineHeight = font.getHeight();
    int availableHeight = canvasHeight;
    if (showHeader) {
      availableHeight -= 2;
    }
    usableHeight = canvasHeight;
    // Two pixels are reserved for the border lines drawn above and below the header bar.
    linesPerPage = availableHeight / lineHeight;
    visibleRows = linesPerPage;
    if (showHeader) {
      // The header uses one text row, so one fewer row of book text fits on the page.
      visibleRows--;
    }

    chunkSize = 10;
    bufferSize = 200;

    // Build the paginator
    paginator = new TextPaginator(book, chunkSize, bufferSize);

    // Derive the bit-packing masks
    bitShift = TextPaginator.getPageBits();
    lineMask = 0;
    // Builds a mask of bitShift low ones; for bitShift 10 this gives 0x3FF, and highBitsMask
    // becomes 0xFFFFFC00.
    for (int i = 0; i < bitShift; i++) lineMask = (lineMask << 1) | 1;
    highBitsMask = 0xFFFFFFFF ^ lineMask;

    // Configure the paginator and allocate the line ring-buffer
    scrollAmount = linesPerPage * 3;
    // Scrolling keeps at least 4 lines of lookahead; with 12 lines per page, 12 / 3 = 4, and with
    // 9 lines the value 3 is raised to 4.
    int minLines = linesPerPage / 3;
    int scrollLines = minLines < 4 ? 4 : minLines;
    paginator.start(
        scrollLines - 1,
        scrollLines,
        scrollAmount,
        startRecord,
        font,
        screenWidth - 2 * textX,
        linesPerPage,
        indent);
    endMarker = paginator.emptyMarker;
    lastHeaderLine = -1;
    lineBuffers = new char[visibleRows][];
    int lineLength = paginator.capacity;
    // Pool slots are sized for the longest line the paginator can produce plus the three leading
    // chars for length and packed position.
    bufferPool = new CharArrayPool(linesPerPage, lineLength + 3);
    // Load the initial page
    showPage(startRecord);
    // Called after loading so the paginator state matches the bottom line before the first forward
    // scroll.
    canAdvance(lineBuffers[bottomRow]);
  }

  /**
   * Fills the ring-buffer with the lines that make up the page starting at the given record. After
   * loading, topRow points to the first visible line and bottomRow to the last.
   */
  private void showPage(int record) {
    if (record < 0 || record >= (totalRecords)) return;
    paginator.seekPage(record);
    if (showHeader) updateHeader(record);
    topRow = 0;
    paginator.resetToBase();
    char[] line = paginator.current();
    int row;
    for (row = 0; row < visibleRows; row++) {

      try {
        // Each slot must hold the three header chars plus line[0] text chars; a slot that is too
        // short goes back to the pool and a larger one is taken, while a long-enough slot is
        // reused as it is.
        if (lineBuffers[row] != null && lineBuffers[row].length < line[0] + 3) {
          bufferPool.release(lineBuffers[row]);
          lineBuffers[row] = bufferPool.acquire(line[0] + 3);

        } else if (lineBuffers[row] == null) {
          lineBuffers[row] = bufferPool.acquire(line[0] + 3);
        }
      } catch (BookException e) {
        e.printStackTrace();
      }
      copyLine(line, lineBuffers[row]);
      line = paginator.next();
      if (line == null) {
        if (paginator.canMoveForward()) {
          // Continue with an empty line that starts the next record
          int recordIndex =
              ((lineBuffers[row][1]) | ((lineBuffers[row][2]) << 16)) >> bitShift;
          line = new char[10];
          line[0] = 0;
          recordIndex++;
          int shiftedNextPosition = recordIndex << bitShift;
          line[1] = (char) (shiftedNextPosition & 65535);
          line[2] = (char) (shiftedNextPosition >> 16);
        } else break;
      }
    }
    bottomRow = visibleRows - 1;
    // The paginator ran out before the ring was full, so the remaining rows become empty lines
    // that each carry the position of the next record, keeping every row's packed position
    // readable for clampPage and scrolling.
    if (row < visibleRows) {
      // Fill the remaining rows with empty lines for the following records
      int recordIndex =
          ((lineBuffers[row][1]) | ((lineBuffers[row][2]) << 16)) >> bitShift;
      // The row where the break happened already holds a copied line, so filling starts one row
      // further down.
      row++;
      for (; row < visibleRows; row++) {
        if (lineBuffers[row] == null) {
          try {
            lineBuffers[row] = bufferPool.acquire(1);
          } catch (BookException e) {
          }
        }
        recordIndex++;
        int shiftedNextPosition = recordIndex << bitShift;
        lineBuffers[row][0] = 0;
        lineBuffers[row][1] = (char) (shiftedNextPosition & 65535);
        lineBuffers[row][2] = (char) (shiftedNextPosition >> 16);
      }
    }
  }

  /** Copies one line record from the paginator's shared buffer into a ring-buffer slot. */
  private static void copyLine(char[] source, char[] dest) {
      int i;
    if (source != null) {
      // Copies the length char, both position chars and source[0] text chars; dest must be at
      // least source[0] + 3 long.
      for (i = 0; i < source[0] + 3; i++) dest[i] = source[i];
    }else{
    	// A null source leaves an empty line but keeps dest's old position chars.
    	dest[0] =0;
    }
  }

  /** Asks the paginator whether the packed position stored in the line is valid. */
  private boolean canAdvance(char[] line) {
    int position = (line[1]) | ((line[2]) << 16);
    return paginator.seek(position);
  }

  public final void render(Graphics callerGraphics) {
    callerGraphics.setFont(font);
    callerGraphics.setStrokeStyle(Graphics.SOLID);

    // Header bar
    int headerHeight = 0;
    if (showHeader) {
      callerGraphics.setColor(borderColor);
      callerGraphics.drawLine(0, 0, screenWidth - 1, 0);
      callerGraphics.drawLine(0, lineHeight + 1, screenWidth - 1, lineHeight + 1);
      callerGraphics.setColor(headerColor);
      callerGraphics.fillRect(0, 1, screenWidth, lineHeight);
      callerGraphics.setColor(textColor);
      if (headerText != null) {
        callerGraphics.drawChars(
            headerText, 3, headerText[0], screenWidth / 2, 1, Graphics.HCENTER | Graphics.TOP);
      }
      headerHeight = lineHeight + 2;
    }

    // Page body
    callerGraphics.setColor(pageColor);
    callerGraphics.fillRect(0, headerHeight, screenWidth, usableHeight - headerHeight);

    callerGraphics.setColor(textColor);

    int row;

    int textTop = headerHeight;
    row = topRow;
    for (int visibleRow = 0; visibleRow < visibleRows; ) {
      // Each line record starts with three chars: [length | position low | position high]
      if (lineBuffers[row] != null) {
        callerGraphics.drawChars(
            lineBuffers[row], 3, lineBuffers[row][0], textX, textTop, Graphics.LEFT | Graphics.TOP);
      }
      row = (row + 1) % visibleRows;
      visibleRow++;
      textTop += lineHeight;
    }
  }

  /**
   * Clamps a raw record index to the valid range: - If atEnd is false, the upper bound is the last
   * body record (bodyRecords - 1). - If atEnd is true, indexes below totalRecords are kept and larger
   * ones map to bodyRecords.
   */
  private int clampPage(int page) {
    // Negative indexes map to the first record.
    if (page < 0) return 0;
    if (atEnd) {

      if (page < totalRecords) return page;

      return bodyRecords;
    } else {
      if (page < bodyRecords) return page;
      return bodyRecords - 1;
    }
  }

  public final void onCommand(Command command) {
    // The top line's packed position gives the record saved as the reading position.
    int page = lineBuffers[topRow][1] | lineBuffers[topRow][2] << 16;
    int currentPage = clampPage(page >> bitShift);
    int[] position = settings.getRecordMarks();
    position[0] = currentPage;

    position[1] = hasMark ? 1 : 0;

    if (command == backCommand) {
      if (!atEnd) settings.saveStartRecord();
      else {
        // In atEnd mode the saved start record is kept in place of the current position in the
        // extra records.
        position[0] = settings.getInt("START_RECORD");
      }
      paginator.stop();
      removeCommands();
      displayHost.stop();
    } else if (command == exitCommand) {
      settings.saveStartRecord();
      paginator.stop();
      app.exit();
    } else if (command == settingsCommand) {
      paginator.stop();
      settings.saveStartRecord();
      removeCommands();
      displayHost.push(new Integer(returnId));
      displayHost.push(new Integer(106));
      displayHost.stop();
    }
  }

  private void removeCommands() {
    displayHost.removeCommand(backCommand);
    displayHost.removeCommand(exitCommand);
    displayHost.removeCommand(markCommand);
    displayHost.removeCommand(settingsCommand);
  }

  private void addCommands() {
    displayHost.addCommand(backCommand);
    // Exit and Settings are only offered while reading body records.
    if (!atEnd) {
      displayHost.addCommand(exitCommand);
      displayHost.addCommand(settingsCommand);
    }
  }

  public final void onKey(int key) {
    int action = displayHost.getGameAction(key);
    // DOWN and UP scroll a line, RIGHT moves a page or screen, LEFT moves back a screen.
    if (action == Canvas.DOWN) {
      scrollLines(1, true);
    } else if (action == Canvas.UP) {
      scrollLines(-1, true);
    } else if (action == Canvas.RIGHT) {
      if (rightPage) scrollScreen(1);
      else scrollPage(1);
    } else if (action == Canvas.LEFT) {
      scrollScreen(-1);
    }
  }

  /**  Scrolls by exactly one line in the given direction. */
  private void scrollLines(int direction, boolean checkHeader) {
    if (direction > 0) {
      // scroll forward
      if (!canAdvance(lineBuffers[bottomRow])) return;
      paginator.resetToBase();
      // In a ring the slot after the bottom one is the old top, so the new bottom line overwrites
      // it and topRow moves forward by one.
      int lastRow = bottomRow;
      bottomRow = topRow;
      char[] line = paginator.next();
      if (line == null) {
        // The next line has not arrived yet: an empty separator line that keeps the last line's
        // position is shown instead of copied text.
        if (paginator.canMoveForward()) {
          lineBuffers[bottomRow][0] = 0;
          lineBuffers[bottomRow][1] = lineBuffers[lastRow][1];
          lineBuffers[bottomRow][2] = lineBuffers[lastRow][2];
          topRow = (topRow + 1) % visibleRows;
          return;
        } else return;
      }
      if (line[0] + 3 > (lineBuffers[bottomRow]).length) {
        try {
          bufferPool.release(lineBuffers[bottomRow]);
          lineBuffers[bottomRow] = bufferPool.acquire(line[0] + 3);
        } catch (BookException e) {
          e.printStackTrace();
        }
      }
      copyLine(line, lineBuffers[bottomRow]);
      topRow = (topRow + 1) % visibleRows;
    } else {
      // scroll backward
      canAdvance(lineBuffers[topRow]);
      paginator.resetToBase();

      char[] line = paginator.previous();
      if (line == null) {
        if (paginator.canMoveBack()) {
          lineBuffers[bottomRow][0] = 0;
          lineBuffers[bottomRow][1] = lineBuffers[topRow][1];
          lineBuffers[bottomRow][2] = lineBuffers[topRow][2];
          // Scrolling back reuses the bottom slot as the new top, since it is the line leaving the
          // screen.
          topRow = bottomRow;
          bottomRow = (bottomRow + visibleRows - 1) % visibleRows;
          return;
        } else return;
      }
      if (line[0] + 3 > (lineBuffers[bottomRow]).length) {
        try {
          bufferPool.release(lineBuffers[bottomRow]);
          lineBuffers[bottomRow] = bufferPool.acquire(line[0] + 3);
        } catch (BookException e) {
          e.printStackTrace();
        }
      }
      copyLine(line, lineBuffers[bottomRow]);
      topRow = bottomRow;
      bottomRow = (bottomRow + visibleRows - 1) % visibleRows;
    }
    if (showHeader && checkHeader) {
      // Only the low chars are compared under highBitsMask; the header is reloaded when the record
      // bits of the top line differ from those stored in the header.
      if ((lineBuffers[topRow][1] & highBitsMask) != (headerText[1] & highBitsMask)) {
        int pos = (lineBuffers[topRow][1]) | ((lineBuffers[topRow][2]) << 16);
        updateHeader(pos>>bitShift);
      }
    }
  }

  /** Loads the header text for the record at {@code record}. */
  private void updateHeader(int record) {
    // Skips reloading when the header already shows this record.
    if (lastHeaderLine == record) return;
    lastHeaderLine = record;
    char[] text = paginator.awaitPage(record);
    if (text == null) {
      if (headerText == null) {
        try {
          headerText = bufferPool.acquire(14);
        } catch (BookException e) {
          e.printStackTrace();
        }
      }
      headerText[0] = 0;
      return;
    }else if (atEnd) {
  	   // Strip the leading '#' and keep only the text before ':'
  	   if ((text[3]) == '#') {
		        int j = 0;
		        int k = 3;
		        
		        while (k < text.length) {
		          if (text[k] == ':') break;
		          ++j;
		          k++;
		        } 
		        if (j > 0) j--; 
		        text[0] = (char)j;
		        for (int l = 4; l < k; l++)
		          text[l - 1] = text[l]; 
		      } 
	  }
    try {
    	int len =text[0] + 3;
      if (headerText != null && headerText.length < len) {
      	bufferPool.release(headerText);
      	headerText = bufferPool.acquire(len);
      }else  if (headerText == null) {
      	headerText = bufferPool.acquire(len);
      }
    } catch (BookException e) {
      e.printStackTrace();
    }
    copyLine(text, headerText);
  }

  /**
   * Moves to the start of the next record (forward) or to the start of the current or previous
   * record (backward). Uses the packed position stored in the first visible line to decide whether
   * the page should be reloaded in full or just scrolled line by line.
   */
  private void scrollPage(int direction) {
    int pos = lineBuffers[topRow][1] | lineBuffers[topRow][2] << 16;
    int page = pos>>bitShift;
    boolean checkHeader = true;
    if (direction > 0) {
      int order = paginator.lengthOf(page);
      if (order == endMarker) {
        page++;
        if (page < (totalRecords)) showPage(page);
      } else {
        // Lines left in the current record after the top line; if more than a screen remains, only
        // one screen is scrolled and the header stays unchanged since the record did not change.
        int delta = order - (pos & lineMask);
        if (delta > visibleRows) {
          delta = visibleRows - 1;
          checkHeader = false;
        } else page++;

        for (int i = 0; i < delta; i++) scrollLines(1, false);
      }
      canAdvance(lineBuffers[bottomRow]);
    } else {
      int delta = pos & lineMask;
      // At the first line of a record, moving back goes to the previous record; a whole reload is
      // needed when that record does not fit in the ring.
      if (delta == 0) { // first line of page, we have to load old page
        if (page == 0) return;
        page--;
        int order = paginator.lengthOf(page);
        if (order == endMarker || order >= visibleRows) showPage(page);
        else {
          for (int i = 0; i < order; i++) scrollLines(-1, false);
        }
      } else if (delta >= (visibleRows)) {
        showPage(page);
        checkHeader = false;
      } else if (delta > 0) {

        for (; delta > 0; delta--) scrollLines(-1, false);

        checkHeader = false;
      }
      canAdvance(lineBuffers[topRow]);
    }
    if (showHeader) {
      if (checkHeader) {
        // The record of the top line: at the end of the book the scroll stops short of page.
        page = (lineBuffers[topRow][1] | lineBuffers[topRow][2] << 16) >> bitShift;
        if (page >= 0 && page < (totalRecords)) {
          updateHeader(page);
        }
      }
    }
  }

  /**
   * Scrolls by one screen (visibleRows - 1 lines) in the given direction and refreshes the header
   * when the record of the first visible line changed.
   */
  private void scrollScreen(int direction) {
    int pos = lineBuffers[topRow][1] | lineBuffers[topRow][2] << 16;
    int page = pos>> bitShift;
    // One line less than the visible rows is scrolled so the last line of the old screen stays
    // visible.
    for (int i = 0; i < (visibleRows) - 1; i++) scrollLines(direction, false);
    if(direction>0)
    	canAdvance(lineBuffers[bottomRow]);
    else
    	canAdvance(lineBuffers[topRow]);

    pos = lineBuffers[topRow][1] | lineBuffers[topRow][2] << 16;
    int newPage = pos>> bitShift;

    // The header only changes when the first visible line lies in another record.
    boolean dumpHeader = page != newPage && showHeader;
    if (dumpHeader) {
      updateHeader(newPage);
    }
  }
}
