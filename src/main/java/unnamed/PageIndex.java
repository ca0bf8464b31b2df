package unnamed;

import java.io.EOFException;
import java.io.IOException;

/**
 * Decodes one record of a volume: a canonical code (CodeTable, BitDecoder) over the grammar's
 * symbols, whose rules are expanded to bytes, up to the symbol that ends a record (index
 * symbolCount).
 */
public final class PageIndex {

    private Grammar grammar;
    private BitDecoder decoder;
    private IntStack pending = new IntStack(64);
    // two 32-bit words of the stream that the decoder peeks into
    private int[] window = new int[2];
    private int[] symbol = new int[1];

    public PageIndex(Grammar grammar, boolean hasMultiplySymbols) {
        this.grammar = grammar;
        decoder = new BitDecoder(new CodeTable(grammar.codeLengths, grammar.symbolCount, hasMultiplySymbols));
    }

    /**
     * Appends the record's bytes, read from the reader's current byte position, to the buffer.
     */
    public final void decode(BitReader reader, TextBuffer buffer) throws IOException {
        window[0] = readWord(reader);
        window[1] = readWord(reader);
        int shift = 0;
        while (true) {
            shift += decoder.decode(window, 0, shift, symbol, 0);
            if (shift >= 32) {
                window[0] = window[1];
                window[1] = readWord(reader);
                shift -= 32;
            }
            if (symbol[0] == grammar.symbolCount) return;
            // rules are expanded left part first
            pending.push(symbol[0]);
            while (!pending.isEmpty()) {
                int s = pending.pop();
                if (s < grammar.terminalCount) {
                    buffer.append(s);
                } else {
                    pending.push(grammar.symbols[s]);
                    pending.push(grammar.codes[s]);
                }
            }
        }
    }

    // The last record of a volume may end less than 64 bits before the data does.
    private static int readWord(BitReader reader) throws IOException {
        try {
            return reader.readBits(32);
        } catch (EOFException e) {
            return 0;
        }
    }
}
