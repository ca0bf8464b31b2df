package unnamed;

/**
 * Implements canonical Huffman code table.
 * </p>
 */

public final class CodeTable {

	public int minLength;        // min length of code
	public int maxLength;        // max length of code
	public int[] offsets;        // base of symbol table keys
	/**
	 * Each mask has the low i+1 bits set: lengthMasks[0] = 1, lengthMasks[2] = 7, and
	 * lengthMasks[31] = -1 with all 32 bits set.
	 */
	public int[] lengthMasks;    // mask for calculating key from code length (for highest N bits)
	public int[] rankTable;      // symbol, key -> rank of symbol with given code length slot
	public short[][] symbolTable;// array of symbol tables (symbols ordered by code length)
	private int lastIndex;       // last index of the codeLengths array

	/**
	 * Each codeLengths[0..last] must lie in 0..33 to index length. Symbols are stored as short, so
	 * indices above 32767 wrap. rankTable stays null unless hasMultiplySymbols is set.
	 */
	public CodeTable(byte[] codeLengths, int last, boolean hasMultiplySymbols) {
		int[] length = null;       // length of the symbolTable for given code length
		int[] filled = null;       // number of filled symbols for given code length
		int[] offsetLength = null; // offsetTable[symbol length] -- for better queries
		int symbol = 0;            // position in symbolTable
		this.lastIndex = last;

		lengthMasks = new int[32];
		lengthMasks[0] = 1;
		for (int i = 1; i < 32; i++) lengthMasks[i] = ((lengthMasks[i -1] << 1) | 1);
		length = new int[34];
		for (int i = 0; i < length.length; i++) length[i] = 0;
		this.maxLength = 0;
		this.minLength = 32;
		for (int i = 0; i <= this.lastIndex; i++) {
			this.maxLength = (this.maxLength < codeLengths[i])
				? codeLengths[i] : this.maxLength;		
			this.minLength = (this.minLength > codeLengths[i])
				? codeLengths[i] : this.minLength;
			length[codeLengths[i]]++;
		}
		symbolTable = new short[this.maxLength + 1][];
		for (int i = 0; i <= this.maxLength; i++) symbolTable[i] = new short[length[i]];
		offsets = new int[this.maxLength + 1];
		offsets[offsets.length - 1] = 0;
		if (hasMultiplySymbols) rankTable = new int[this.lastIndex + 1];
		filled = new int[this.maxLength + 1];
		offsetLength = new int[maxLength + 1];
		int[] bitShiftTable = new int[this.maxLength + 1];
		// Longest codes get the lowest keys, and each symbol of a shorter length spans 2^(max -
		// len) key slots. With max 3, two length-3 codes and one length-2 code give offsets[3] =
		// 0, offsets[2] = 2 and 4 slots in total.
		for (int i = this.maxLength; i >= this.minLength; i--) {
			offsets[i] = symbol;
			filled[i] = 0;
			bitShiftTable[i] = this.maxLength - i;
			offsetLength[i] = 1 << bitShiftTable[i];
			symbol += length[i] * offsetLength[i];
		}

		// Symbols are walked from the highest index down, so within one length the table holds
		// symbols in descending order.
		for (int i = this.lastIndex, j = 0; i >= 0; i--) {
			j = codeLengths[i];
			symbolTable[j][filled[j]] = (short)i;
			if (hasMultiplySymbols) {
				// This is the symbol's key slot shifted down to its own length. In the example
				// above the length-2 symbol gets (2 + 0*2) >> 1 = 1.
				rankTable[i] = offsets[j] + filled[j] * offsetLength[j];
				rankTable[i] = rankTable[i] >> bitShiftTable[j];
			}
			filled[j]++;
		}
	}

	/**
	 * Drops all tables, so the instance cannot be queried afterwards.
	 */
	public final void release() {
		lengthMasks = null;
		offsets = null;
		rankTable = null;
		symbolTable = null;
	}
}
