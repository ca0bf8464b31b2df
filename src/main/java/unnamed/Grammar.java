package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class Grammar : Represents a grammar read from a stream. 
 **/

public final class Grammar {

    private int version;    // added to terminalCount to give symbolCount
    
    public int rawSize;     // total number of bits required

    public int nodeCount;   // total number of nodes 

    public int maxBits;     // maximum codeword length

    public int lengthCount; // number of segment length codes

    public int terminalCount; // number of terminal symbols

    public int symbolCount; // number of terminal + non-terminal symbols  
    public int alphabetSize;

    public int hasCodeLengths; // if 1, we have the code length array
    public byte[] codeLengths; // code length array

    public short codes[];   // lookup codes 
    public short symbols[]; // lookup symbols for codes

    private int deflated;
    private int extraCount;// Extra value count
    private int[] extraValues; // this is null if no extra values are 
				// present in the grammar 

    /** 
     * Grammar constructor : reads grammar in from the given stream
     */ 
    public Grammar(InputStream instream)  throws BookException {
	readGrammar(instream);
    }

    private void readGrammar(InputStream stream)throws BookException{


	// read and validate the header bits 
	// and set grammar properties
	try {

	    //**************Now we read the header**********************//
	    readHeader(stream);


	    //**************Header read **********************//
	    // Check for unknown contents 

	    int zipped = 0;
		
	    // Only 0 and 1 are accepted here, and 1 is rejected later, so only uncompressed grammars
	    // load.
	    if (deflated == 1){
		zipped = 1;
	    }
	    else if (deflated != 0){
		throw new BookException(" Grammar4.readBinaryGrammmar() : compressed flag value unrecognized : " +deflated);
	    }
		
		
	    //**************Read the rest of the grammar **********************//
		
	    this.symbolCount = this.terminalCount + version;

	    int symbolLimit = this.symbolCount - 1 ;// starts from zero 0
		
	    //=========================================================================
	    // Read the compressed data into a byte array
	    //
	    this.data = new byte[dataLength];
	    DataUtil.readBlock("G4c",data,stream);
	    // The grammar closes the stream once its data is read, so nothing after it can be read
	    // from that stream.
	    stream.close();
	    //=========================================================================
		
	    if (hasCodeLengths == 1){
		// An existing array is reused if it is large enough. There is one entry per symbol plus
		// one, indices 0..symbolLimit + 1.
		if (codeLengths == null || codeLengths.length < (symbolLimit + 2)){
		    codeLengths = new byte[symbolLimit + 2];
		}   	

		// A 32-bit entry count comes first, then the fixed width in bits of each code length.
		int len = readBits(32);
		int lengthBits = readBits(32);
		
		if (zipped != 0){
		    throw new BookException(" Grammar4.readBinaryGrammar : deflated grammars are not supported ");
		} 
		else {
		    if ( len != (symbolLimit + 2) ){
			throw new BookException(  
					      " Grammar4.readBinaryGrammar() Length mismatch for code length array\n" +
					      " grammar file says " + len + " but header " + " says " + (symbolLimit + 2 ));
		    }		    

		    //*************** optimized version  ************************************** 
	    
		    int spareBits,high,codeLength;

		
		    // Each code length is read inline from bitBuffer. A length that straddles a byte takes
		    // its high bits from the current byte and the rest from the next.
		    for (int i = 0; i <= symbolLimit + 1; i++){
			spareBits = bitsInBuffer - lengthBits;
			
			if (spareBits >= 0){
			    // mask out remaining bits and return right justified value
			    codeLength = (bitBuffer & MASKS[bitsInBuffer]) >> spareBits;
			    bitsInBuffer = spareBits;
			}
			else {
			    spareBits = -spareBits;
			    // mask the remaining bits and left shift
			    high = (bitBuffer & MASKS[bitsInBuffer]) << spareBits;
			    // take the rest from the next byte
			    bitBuffer = data[dataPos++] & 0xff;
			    bitsInBuffer = 8 - spareBits;
			    codeLength = high | (bitBuffer >> bitsInBuffer);
			}
			codeLengths[i] = (byte)codeLength;
		    }

		    //*************** end optimized version  ************************************** 
		}
	    }

	    //**************Read the extra values **********************//
		
	    extraCount = readBits(32); 
		
	    // Computed in long so the bit count cannot overflow. Each extra value needs 32 bits; for
	    // example, 10 bytes left plus 3 buffered bits allow at most 2 values.
	    long bitsLeft = (long)(data.length - dataPos) * 8 + bitsInBuffer;
	    if (extraCount < 0 || extraCount > bitsLeft / 32){
		throw new BookException(" Grammar4.readBinaryGrammar() : extra value count out of range : " + extraCount);
	    }
		
	    if (extraCount > 0){
		extraValues = new int[extraCount];
		for (int i=0; i < extraCount; i++){
		    extraValues[i] = readBits(32);	    
		}
	    }

	    //**************Now build decompression table  **********************
	    codes = new short[symbolCount];
	    symbols = new short[symbolCount];
	    // *********optimized ***********************
	
	    for (int i = 0; i < terminalCount; i++){
		// Terminals have no code or symbol entry; 0xffff stores -1 in a short.
		codes[i] = (short) 0xffff; // terminals are
	    }
		
	    for (int i = 0; i < terminalCount; i++){
		symbols[i] = (short) 0xffff; // codes[i]
	    }

	    int k = 0, spare;
		
	    // Read symbol codes 
		
	    int codeBits = 0;
		
	    if (zipped != 0){
		throw new BookException(" Grammar4.readBinaryGrammar : deflated grammars are not supported ");
	    }	   
	    else {
		// The code width starts at bitLength(terminalCount) and grows by one after entry i reaches
		// widthBound = 2^codeBits - 1. With codeBits 3, entry 8 is the first one read with 4 bits.
		codeBits = DataUtil.bitLength( terminalCount );
	    }
		
	    int widthBound = MASKS[codeBits];

	    for (int i = terminalCount; i < symbolCount; i++){
		k=0;
		int bitsNeeded = codeBits;
		for(;;){
		    if (bitsInBuffer == 0){
			bitBuffer = data[dataPos++] & 0xff;
			bitsInBuffer = 8;
		    }
		    else bitBuffer &= MASKS[bitsInBuffer];
		    spare = bitsInBuffer - bitsNeeded;
		    if (spare >= 0){
			bitsInBuffer = spare;
			k |= bitBuffer >> bitsInBuffer;
			codes[i] = (short)k;
			if (i == widthBound){
			    codeBits++;
			    widthBound = MASKS[codeBits];
			}
			break;                
		    }
		    bitsNeeded = -spare;
		    // The bits taken so far move up by the count still needed.
		    k |= bitBuffer << bitsNeeded;
		    bitsInBuffer = 0;
		}
	    }
		
	    // Read symbols 
	
	    codeBits = DataUtil.bitLength(terminalCount);

	    // The width is reset to its starting value, so symbols are read with the same widths as
	    // codes.
	    widthBound = MASKS[codeBits];
	    for (int i = terminalCount; i < symbolCount; i++){
		k=0;
		int bitsNeeded = codeBits;
		for(;;){
		    if (bitsInBuffer == 0){
			bitBuffer = data[dataPos++] & 0xff;
			bitsInBuffer = 8;
		    }
		    else bitBuffer &= MASKS[bitsInBuffer];
		    spare = bitsInBuffer - bitsNeeded;
		    if (spare >= 0){
			bitsInBuffer = spare;
			k |= bitBuffer >> bitsInBuffer;
			symbols[i] = (short)k;
			if (i == widthBound){
			    codeBits++;
			    widthBound = MASKS[codeBits];
			}
			break;                
		    }
		    bitsNeeded = -spare;
		    k |= bitBuffer << bitsNeeded;
		    bitsInBuffer = 0;
		}
	    }
	} // end try-block
	catch(EOFException e){
	    throw new BookException ( " Unexpected EOF reading grammar file ");
	} 
	catch(IOException eio){
	    throw new BookException ( " IOException reading grammar file " + eio.getMessage());
	}
	// The compressed buffer is dropped only after a successful read; readBits must not run after
	// this.
	data = null;
    }


	
    private void readHeader(InputStream stream)throws BookException{
	// read and validate the header bits and set grammar properties
		
	// 12 ints = 48 bytes: file size, header size and the grammar properties
	final byte[] grammarVersionInfo = new byte[48];
		
	DataUtil.readBlock("G4a",grammarVersionInfo,stream);
		
	// Unpack the values
		
	int idx = 0;	
	// Byte offsets: file size 0, header size 4, version 8, terminal count 12, length count 16,
	// alphabet size 20, node count 24, unused 28, raw size 32, max bits 36, code length flag 40,
	// deflate flag 44.
	int grammarFileSize = DataUtil.getInt(grammarVersionInfo, idx);
	idx += 4;
		
	int headersize = DataUtil.getInt(grammarVersionInfo, idx);
	idx += 4;	    
		
	// Example: a file size of 1000 with a header size of 40 leaves 956 bytes of data.
	dataLength = grammarFileSize - headersize - 4; // file size - header - one int
		
	// Integer division accepts header sizes 40 to 43.
	if ((headersize/4) != 10){
	    throw new BookException("G4 Header length " + headersize );
	}
		
	if (dataLength < 0){
	    throw new BookException("G4 data length " + dataLength );
	}
		
	version = DataUtil.getInt(grammarVersionInfo, idx);
	idx += 4;

	terminalCount = DataUtil.getInt(grammarVersionInfo, idx);
	idx += 4;

	// This keeps terminalCount + version + 1 within int, so neither symbolCount nor symbolLimit +
	// 2 can overflow.
	if (version < 0 || terminalCount < 0 
	    || version > Integer.MAX_VALUE - 1 - terminalCount){
	    throw new BookException("G4 symbol counts " + terminalCount + " " + version );
	}

	lengthCount = DataUtil.getInt(grammarVersionInfo,idx);
	idx += 4;

	alphabetSize = DataUtil.getInt(grammarVersionInfo, idx);
	idx += 4;

	nodeCount = DataUtil.getInt(grammarVersionInfo, idx);
	idx += 4;

	// leave 1 int
	idx += 4;

	rawSize = DataUtil.getInt(grammarVersionInfo, idx);
	idx += 4; 
		
	maxBits = DataUtil.getInt(grammarVersionInfo, idx);
	idx += 4; 
	    
	hasCodeLengths = DataUtil.getInt(grammarVersionInfo, idx);
	idx += 4; 
	
	deflated = DataUtil.getInt(grammarVersionInfo, idx);
	idx += 4;
		
    }
	

    // length of the compressed data following the header
    private int dataLength;

    // The input data buffer 
    private byte[] data;
    private int dataPos;
	
    // number of unread bits in bitBuffer
    private int bitsInBuffer;
	
    // available bits , right justified .. e.g. 00000111 8bits
    private int bitBuffer;
	
    // masks for the low n bits
    private static int MASKS[] = {
	0x00000000,0x00000001,0x00000003,0x00000007,0x0000000f,0x0000001f,0x0000003f,0x0000007f,0x000000ff,
	0x000001ff,0x000003ff,0x000007ff,0x00000fff,0x00001fff,0x00003fff,0x00007fff,0x0000ffff,
	0x0001ffff,0x0003ffff,0x0007ffff,0x000fffff,0x001fffff,0x003fffff,0x007fffff,0x00ffffff,
	0x01ffffff,0x03ffffff,0x07ffffff,0x0fffffff,0x1fffffff,0x3fffffff,0x7fffffff
    };
	

    // readBits : read count bits
	
    private final int readBits(final int count){
	// At the end of the data the bits read so far are returned.
		
	int bitsNeeded = count;
	int value = 0;
		
	while (bitsNeeded > 0){
			
	    if (bitsInBuffer == 0){ // then we need a new byte
				
		// The partial value returned here keeps its bits shifted left by the count still missing.
		if (dataPos == data.length){
		    // End of Stream
		    return value;
		}
				
		// The sign bits of this byte are cleared by the mask on the next line.
		bitBuffer = data[dataPos++];
		bitsInBuffer = 8;
	    }
			
	    bitBuffer &= MASKS[bitsInBuffer];
	    if (bitsInBuffer >= bitsNeeded){
		// This is sufficient
		bitsInBuffer -= bitsNeeded;
		value |= (bitBuffer >>> bitsInBuffer);    
		bitsNeeded = 0;
	    } 
	    else {
		// we need more than the current byte 
		bitsNeeded -= bitsInBuffer;
		value |= (bitBuffer << bitsNeeded);
		bitsInBuffer = 0;
	    }
	}
	return value;
    }
		
}
