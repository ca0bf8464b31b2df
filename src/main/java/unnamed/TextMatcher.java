package unnamed;

/**
 * Splits a character array into spans. Only the characters of the filter are
 * examined: the first filter character is the separator, the second one ends
 * a span even when text follows it directly.
 */
public final class TextMatcher {
	private IntToIntMap charIndex;
	private char separator;
	private char pairChar;
	private char[] text;
	private int textLength;
	private short[][] results;
	
	public TextMatcher(String filter) {
		char[] chars = filter.toCharArray();
		charIndex = new IntToIntMap(chars.length, -1);
		for (int i=0; i<chars.length; i++)
			charIndex.put(chars[i], i);
		// The filter needs at least two characters, or chars[1] throws.
		separator = chars[0];
		pairChar = chars[1];
	}

	/**
	 * Fills states[0] with span starts and states[1] with span ends and
	 * returns the number of spans.
	 */
	public final int search(short[][] states, char[] source, int index, int size) {
		text = source;
		textLength = size;
		results = states;
		
		// Positions are held as shorts, so text longer than 32767 characters overflows.
		short pos = (short) index;
		int count = 0;

		pos = skipSeparators(pos);
		// Text of separators only gives one span from index to size-1.
		if (pos >= size) {
			states[0][0] = (short) index;
			states[1][0] = (short)(size - 1);
			return 1;
		}
		states[0][0] = pos;
		
		for (; pos < size; pos++) {
			if (isIndexed(text[pos])) {
				// Grows before count reaches the last slot, leaving room for the closing start
				// written after each end.
				if (count >= states[1].length - 1) {
					grow(2 * states[1].length);
				}
				// process a separator char
				if (isSeparator(text[pos])) {
					states[1][count++] = (short) (pos - 1);
					pos = skipSeparators(pos);
					if (pos < size) {
						states[0][count] = pos;
					} else {
						states[0][count] = -1;
					}
					// the loop's increment then lands on the new span start, which is examined
					pos--;
				// process single or double char
				} else {
					short sPos = (short) (pos+1);
					// A filter character followed by a separator or the end of the text closes its
					// span on itself.
					if ((pos+1 >= size) || (pos + 1 != (sPos = skipSeparators((short) (pos+1))))) 
					{
						states[1][count++] = pos;
						// pos is left on the next non-separator, one before it after the decrement,
						// so the loop's increment examines that character.
						pos = sPos;
						if (pos < size) {
							states[0][count] = pos;
						} else {
							states[0][count] = -1;
						}
						pos--;
					} else if (text[pos] == pairChar) {
						states[1][count++] = pos;
						pos = sPos;
						if (pos < size) {
							states[0][count] = pos;
						} else {
							states[0][count] = -1;
						}
						pos--;
					}
				}
			} 
		}
		// A start of -1 means the text ended in separators, so no trailing span is added.
		if (states[0][count] >= 0) {
			states[1][count] = (short) (pos - 1);
			count++;
		}
		return count;
	}

	private boolean isIndexed(char c) {
		if (charIndex.get(c) != -1) return true;
		return false;
	}
	
	private boolean isSeparator(char c) {
		if (c == separator) return true;
		return false;
	}
	
	private short skipSeparators(short from) {
		for (; (from < textLength) && isSeparator(text[from]); from++) {}
		return from;	
	}
	
	/** 
	 * Allow the state arrays to grow as required
	 */
	private void grow(int size) {
		// Both arrays are replaced in the caller's states, so the caller sees the grown arrays.
		short[] starts = new short[size];
		short[] ends = new short[size];
		for (int i=0; i<results[0].length; i++) { 
			starts[i] = results[0][i];
			ends[i] = results[1][i];
		}
		results[0] = starts;
		results[1] = ends;
	}
}
