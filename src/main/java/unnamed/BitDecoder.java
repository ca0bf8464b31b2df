package unnamed;

/**
 * Table-driven decoder for variable-length codes of at most bits bits, using canonical limits per
 * code length.
 */
public final class BitDecoder {
    
    private int startLevel;
    private short[][] tables;
    private int[] limits;
    private int[] masks;
    private int bits;

    public BitDecoder(){}

    public BitDecoder(final CodeTable table ) {
        tables = table.symbolTable;
        limits = table.offsets;
        masks = table.lengthMasks;
        startLevel = table.minLength;
        bits = table.maxLength;
    }

    // reads a 'bits' wide code at bit offset shift0 of stream[level0], taking the
    // remaining bits from the next int when needed; stores the decoded symbol in
    // words[word0] and returns the code length

    public final int decode( final int[] stream, final int level0, final int shift0, final int[] words, final int word0 ) {

        final int shift;
        int level;
        final int code;


        if( 32-shift0 >= bits )
            code = ( stream[ level0 ] >> (32-shift0-bits) ) & masks[bits-1];
        else
            code = ((stream[ level0 ] << (bits-(32-shift0))) | (stream[ level0+1 ] >> (32-(bits-(32-shift0)))) & masks[bits - (32-shift0) - 1]) & masks[bits-1];

        // Finds the first code length whose limit the peeked code reaches; a shorter code has a
        // larger limit.
        for( level = startLevel; (code < limits[level]) && (level<=bits) ; ++level );

        shift = (code >> (bits-level));
        words[word0] = tables[level][ shift - (limits[level] >> (bits-level)) ];
        return level;
    }
    

}
