package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** 
 * Class BitReader
 * Reads bit fields from a byte buffer.
 **/

 public final class BitReader {

    /*
     * This can be an IO stream
     */
    private InputStream input = null;

    private int current = 0; /* current byte read */

    private int bitsLeft = 0;   // bits left to be read in current byte
    private int bytesRead; 
    private byte[] buf;
    private int pos;

    /**
     * Entry n masks the low n + 1 bits, so MASKS[bitsLeft - 1] keeps only the bitsLeft unread bits
     * of the current byte.
     */
    private static int MASKS[] = 
    {0x00000001,0x00000003,0x00000007,0x0000000f,0x0000001f,0x0000003f,0x0000007f,0x000000ff,
     0x000001ff,0x000003ff,0x000007ff,0x00000fff,0x00001fff,0x00003fff,0x00007fff,0x0000ffff,
     0x0001ffff,0x0003ffff,0x0007ffff,0x000fffff,0x001fffff,0x003fffff,0x007fffff,0x00ffffff,
     0x01ffffff,0x03ffffff,0x07ffffff,0x0fffffff,0x1fffffff,0x3fffffff,0x7fffffff,0xffffffff
     };


    private void reset(){
	current = 0;
	bytesRead = 0;
    }

    public BitReader(byte[] buffer){
	buf = buffer; 
	pos = 0;
	bitsLeft = 0;
	reset();
    }
    /**
     * To randomly read bits from the buffer
     */
    public final void seek(long n) throws IOException {

	// n is in bytes
	pos = (int)n;

	// reset the buffer
	current = 0;
	// Any partly read byte is dropped, so the next readBits starts at the high bit of byte n.
	bitsLeft = 0;
	bytesRead = 0;
    }


    public final void setBuffer(byte[] buffer){
	buf = buffer;
	pos = 0;
	current = 0;
	bitsLeft = 0;
	bytesRead = 0;
    }

    /**
     * reads and returns an integer containing the specified number of bits, right justified.
     */
    public final int readBits(final int nbits) throws IOException, EOFException {

	// Bits are taken most significant first. If the stream ends after this call has consumed some
	// bits, those bits are returned still shifted left by the count missing. An EOFException is
	// thrown only when the call got no bits at all.
	int bitsNeeded = nbits;
	int value = 0;
	boolean eof = false;
	while (bitsNeeded > 0){

	    if (bitsLeft == 0){ // then we need a new byte
		current = readByte();
		if (current == -1){ // End of Stream
		    if (eof){
			// Return whatever bits we have
			return value;
		    }	
		    else {			
			throw new EOFException(" BitIO.read() : End of Stream Detected");
		    }
		}
		bytesRead++;
		bitsLeft = 8;
	    }

	    current &= MASKS[bitsLeft - 1];

	    if (bitsLeft >= bitsNeeded){
		// This is sufficient
		bitsLeft -= bitsNeeded;
		// Example: byte 0xB4 with 8 bits left and 3 needed leaves 5 bits and adds 0xB4 >>> 5 = 5.
		value |= (current >>> bitsLeft);    
		bitsNeeded = 0;
	    } 
	    else {
		// we need more than the current byte 
		bitsNeeded -= bitsLeft;
		// The bits gathered so far move above the bits still needed, and the next byte fills the
		// low end.
		value |= (current << bitsNeeded);
		bitsLeft = 0;
		eof = true;
	    }
	}
	return value;
    }

     

    /**
     * Read the next nbits starting from bitOffset in a byte buffer,
     * and return the contents, right justified.
     */
    public static int readBitsFrom(byte[] bbuff,int bitOffset,int nbits)	{

		
	// find the byte at bitOffset
	int byteOffset = bitOffset/8;
	// Example: bitOffset 13 gives byte 1 with 3 bits left, which are its low 3 bits.
	int curBitsLeft = 8 - (bitOffset - byteOffset * 8);
	// This byte is not made unsigned here; the MASKS step below clears the sign extension before
	// use.
	int current = bbuff[byteOffset++];

	int bitsNeeded = nbits;
	int value = 0;
		
	while (bitsNeeded > 0){

	    if (curBitsLeft == 0){ // then we need a new byte
		// At the end of the buffer the bits gathered so far are returned, shifted left by the
		// count still missing, and no exception is thrown.
		if (byteOffset == bbuff.length){
		    // End of Stream
		    // Return whatever bits we have
		    return value;
		}
		current = bbuff[byteOffset++];
		curBitsLeft = 8;
	    }

	    current &= MASKS[curBitsLeft - 1];

	    if (curBitsLeft >= bitsNeeded){
		// This is sufficient
		curBitsLeft -= bitsNeeded;
		value |= (current >>> curBitsLeft);    
		bitsNeeded = 0;
	    } 
	    else {
		// we need more than the current byte 
		bitsNeeded -= curBitsLeft;
		value |= (current << bitsNeeded);
		curBitsLeft = 0;
	    }
	}
	return value;
    }
    
    	
    private int readByte()throws IOException{

	if (input != null){
	    return input.read();
	}
	else {
	    if (pos < buf.length){
		// Masking keeps bytes in 0..255, so -1 only ever means end of buffer.
		int value = buf[pos] & 0xff;
		pos++;
		return value;
	    }
	    else {
		return -1;
	    }
	}
    }

}
