/*
 * Lets the user pick a record by choosing one key value per level, or, in help mode (any mode
 * other than 103), pick a help entry. position[0] holds the record number and position[1] the
 * level being edited. Each level is a FontPicker page built from the key index range for that
 * level, with a header line from buildText. Arrow keys move within the page and commit the picked
 * value into the ValueStack at once. FIRE commits and descends, and Back climbs a level or leaves.
 * Leaving through finish stores the record in the settings' record marks, pushes the mode and 102
 * onto the display, then stops it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen for selecting an entry from a list of key values. It provides
 * almost the same navigation as the text view, but a new page is built
 * on every "selection" event.
 * </p>
 */

public final class ListScreen implements Screen {

	private MainCanvas display;          // root canvas, delegates command calls here
	private BookReader reader;           // provides record reading operations
	private int mode, height, width;
	private int[] position;
	private Command backCommand;
	private Command viewCommand;
	private int lastIndex;               // number of field of the keyIndex != key
	private Font font;
	private StringBuffer text;
	private FontPicker page;
	private int[] lineRange;
	private boolean helpMode;
	private IndexValueDescriptor config; // index configuration
	private ValueStack stack;            // current value stack of page
	private AppSettings store;           // permanent settings store

	public ListScreen(BookReader reader, int constMode) {
		this.mode = constMode;
		this.reader = reader;
		this.display = MainCanvas.getInstance();
		this.height = display.getHeight();
		this.width = display.getWidth();
		this.store = AppSettings.getInstance();
		this.helpMode = this.mode != 103;
		backCommand = new Command("Back", Command.BACK, 1);
		viewCommand = new Command("View", Command.OK, 1);
		display.addCommand(backCommand);
		display.addCommand(viewCommand);
		init();
	}

	private void init() {
		position = store.getRecordRange();
		int[] recordMarks = store.getRecordMarks();
		// In help mode the start record must lie past the ordinary records. A saved mark there is
		// reused; otherwise a range start below recordCount is moved to recordCount + 1.
		if (helpMode) {
			if (recordMarks[0] >= reader.book.recordCount) {
				position[0] = recordMarks[0];
			} else if (position[0] < reader.book.recordCount) {
				position[0] = reader.book.recordCount + 1;
			}
			position[1] = 0;
		} else {
			position[0] = recordMarks[0];
			// A saved mark past the last record falls back to the START_RECORD setting.
			if (position[0] > reader.book.recordCount) {
				position[0] = store.getInt("START_RECORD");
			}
		}
		font = store.getFont();
		font.getHeight();
		config = reader.book.index.descriptor;
		stack = new ValueStack(config);
		// lastIndex is the deepest level the user edits; FIRE there finishes instead of
		// descending.
		lastIndex = config.fieldCount -2;
		try {
			stack = reader.selectRecord(stack, position[0]);
		} catch (BookException be) {
			be.printStackTrace();
		}
		text = new StringBuffer(32);
		text = buildText(stack, position[1], text);
		// lineRange must exist before buildPage, which hands it to getRange to be filled.
		lineRange = new int[2];
		page = buildPage(stack, position[1]);
	}

	public final void render(Graphics g) {
		page.draw(g);
	}

	private StringBuffer buildText(ValueStack s, int p, StringBuffer t) {
		t.setLength(0);
		if (helpMode) {
			t.append("Help");
		} else {
			t = BookReader.formatLine(s, p, t, width -4, font, true);
		}
		return t;
	}

	private FontPicker buildPage(ValueStack s, int p) {
		String[] media = null;
		int m = 4;
		int linesInRect = 1;
		try {
			lineRange = reader.keyIndex.getRange(s, p, lineRange);
			media = reader.keyIndex.stringArray(p);
		} catch (BookException be) {
			be.printStackTrace();
		}
		// Only the top level is searched for '#' lines, so trimming applies at p == 0 only.
		if (p == 0 && media != null) media = trimLines(lineRange, media);
		linesInRect = lineRange[1] - lineRange[0] +1;
		// Narrow screens (140 px or less) and ranges over 80 lines wrap at 3 instead of 4.
		if (width <= 140 || linesInRect > 80) m = 3;
		String[] mediaLines = wrapLines(media, m, linesInRect);
		return new FontPicker((helpMode) ? 4 : 0,
			mediaLines, lineRange, text, null, null, height, width, s.values[p]);
	}

	/**
	 * lines must hold at least num entries; null entries stay null in the result.
	 */
	private static String[] wrapLines(String[] lines, int w, int num) {
		if (lines == null) return null;
		String[] wrappedLines = new String[num];
		for (int i = 0; i < num; i++) {
			if (lines[i] == null) continue;
			wrappedLines[i] = BinaryUtil.wrapLine(lines[i], w);
		}
		return wrappedLines;
	}

	public final void onCommand(Command c) {
		if (c == backCommand) {
			if (position[1] > 0) {
				position[1]--;
				text = buildText(stack, position[1], text);
				page = buildPage(stack, position[1]);
				return;
			} else {
				display.removeCommand(backCommand);
				display.removeCommand(viewCommand);
				position[0] = stack.peekInt();
				position[1] = 0;
				display.stop();
			}
		} else if (c == viewCommand) {
			finish();
		}
	}

	private void commitValue(int value) {
		try {
			// Changing one level resets every deeper level up to lastIndex to lowKey, so the
			// record looked up is the first one under the new prefix.
			stack.values[position[1]] = value;
			for (int i = position[1] +1; i <= lastIndex; i++) {
				stack.values[i] = config.lowKey;
			}
			position[0] = reader.readRecordIndex(stack);
			stack.pushInt(position[0]);
			reader.releaseRecord(stack);
		} catch (BookException be) {
			be.printStackTrace();
		}
	}

	private void finish() {
		display.removeCommand(backCommand);
		display.removeCommand(viewCommand);
		commitValue(page.value);
		position[0] = stack.peekInt();
		int[] buffer = store.getRecordMarks();
		buffer[0] = position[0];
		display.push(new Integer(mode));
		display.push(new Integer(102));
		display.stop();
	}

	public final void onKey(int key) {
		int code = display.getGameAction(key);
		if (code == Canvas.UP || code == Canvas.RIGHT
		 || code == Canvas.DOWN || code == Canvas.LEFT) {
			page.move(code);
			// Arrows do not rebuild the page; only the committed value and the header text change.
			commitValue(page.value);
			text = buildText(stack, position[1], text);
			page.setText(text);
			return;
		} else if (code == Canvas.FIRE) {
			if (position[1] == lastIndex || helpMode) {
				finish();
				return;
			} else {
				commitValue(page.value);
				position[1]++;
				text = buildText(stack, position[1], text);
				page = buildPage(stack, position[1]);
				return;
			}
		}
	}

	private String[] trimLines(int[] r, String[] s) {
		int i = 0;
		int start = 0;
		while (start < s.length && !s[start].startsWith("#")) start++;
		if (helpMode) {
			r[0] += start;
			int k = 0;
			String[] helpLines = new String[r[1] - r[0] +1];
			for (i = start; i < s.length; i++) {
				helpLines[k] = s[i].substring(1);
				int end = helpLines[k].indexOf('|');
				if (end > 0) helpLines[k] = helpLines[k].substring(0, end);
				k++;
			}
			return helpLines;
		} else {
			r[1] = r[0] + start -1;
			return s;
		}
	}
}
