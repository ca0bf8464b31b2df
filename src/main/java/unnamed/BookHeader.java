/*
 * Parses a book header from a stream in a fixed order: a length-prefixed name, a charset
 * identifier with a one-byte length, then a 24-byte block of counts and sizes. The constructor
 * then reads a VolumeSetDescriptor and a VblIndex from the same stream, so these reads must keep
 * this sequence. The name bytes are decoded with the charset that was read, and toString prints
 * the fields followed by the descriptor's own text.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Class representing an object that reads and maintains book header values
 *
 **/
public final class BookHeader {

    //========================================================================
    //  properties
	    
    public String name; ///  BookName
    public int    grammarCrc;   //  grammarCRC32                
    public int    recordCount;   //  BookRecordCount             
    public int    helpCount;
    public String charSet; ///  charSetID     
    public int    maxBytes;
    public int    maxChars;

    public VolumeSetDescriptor records;
    public VblIndex index;


    //========================================================================
    //  constructors
	   
    /**
     * Constructor accepts an input stream
     */
    public BookHeader(InputStream instream) throws BookException{
		// Read it
		readHeader(instream);
		// Starts where readHeader stopped, just past the 24-byte block; the index is read after
		// the descriptor.
		records = new VolumeSetDescriptor(instream);
		index = new VblIndex();
		index.load(instream);
    }


    /**
     * Returns the header values as a String
     */
    public final String toString(){

	// Header lines are built in one String, appended once, and followed by the descriptor text
	// after the end marker.
	StringBuffer buf = new StringBuffer(1024);
	String s = "";
	s += " =========== Book" + "  " + "Header " + "================ \r\n";  
	s += " name                         = " + name + "\r\n";
	s += " grammarCRC32                 = " + DataUtil.toHex(grammarCrc) + "\r\n";
	s += " bookRecordCount              = " + recordCount + "\r\n";
	s += " helpRecordCount              = " + helpCount + "\r\n";
	s += " charSetID                    = " + charSet + "\r\n";
	s += " maxUncompressedLengthBytes   = " + maxBytes + "\r\n";
	s += " maxUncompressedLengthChars   = " + maxChars + "\r\n";     
	s += " =========== Book" + "  " + "Header End " + "============ \r\n";                          
	buf.append(s);
		   
	buf.append(records.toString());

	return buf.toString();
	    
    }
                
    //========================================================================
    //  private methods
    /**
     * Read and fill bookHeader fields from the input Stream 
     */
	private void readHeader(InputStream inputstream) throws BookException{
		
		// Only the first 20 of these 24 bytes are unpacked below, as five ints; reading all 24
		// moves the stream past the whole block.
		final byte[] buf = new byte[24];
		final byte[] bbuf = new byte[4];
		byte[] bookName = null; 	

		try {
			//=================================================================
			//read name length 
			DataUtil.readBlock("BHa",bbuf,inputstream);
			int nameLen = DataUtil.getInt(bbuf,0);
			// A negative length would fail the array allocation, so it is rejected here as a
			// BookException that carries the bad value.
			if (nameLen < 0){
				throw new BookException(" BookHeader : invalid name length " + nameLen);
			}
			//=================================================================
			//read NameLen
			bookName = new byte[nameLen];
				
			DataUtil.readBlock("BHb",bookName,inputstream);
				
			//=================================================================
			// now read the charSet id String Length  
			int chsetlen = inputstream.read();
			// read() returns -1 at end of stream, so a valid length is 0 to 255.
			if (chsetlen < 0){
				throw new BookException(" BookHeader : unexpected end of stream reading charset length");
			}
				
			//=================================================================
			// now read the charSetID string length bytes
				
			byte[] charsetBuf = new byte[chsetlen];
			DataUtil.readBlock("BHc",charsetBuf,inputstream);
			
			// The identifier itself is always decoded as UTF-8; it then names the encoding used
			// below for the book name.
			charSet = new String( charsetBuf,"UTF-8");
			//=================================================================
			// read the 24 bytes of header values
			DataUtil.readBlock("BHd",buf,inputstream);
		}	
		catch(IOException ioexc){
			throw new BookException(" BookHeader InputStream constructor : IOException reading header : " + ioexc.getMessage());
		}
		
		try{
                    // Decoding waits until the charset is known; an encoding the runtime lacks
                    // raises UnsupportedEncodingException, which is rethrown as BookException.
                    this.name =  new String(bookName,charSet);
		} 
		catch (UnsupportedEncodingException uee) {
                     throw new BookException(uee.getMessage());
		}
		
		// Values sit at byte offsets 0, 4, 8, 12 and 16 of the block: CRC, record count, help
		// count, max bytes, max chars.
		int idx = 0;

		grammarCrc = DataUtil.getInt(buf,idx);
		idx += 4; // crc index
		    
		recordCount = DataUtil.getInt(buf,idx);
		idx += 4; // nrecords index
		
		helpCount = DataUtil.getInt(buf,idx);
		idx += 4;
		
		maxBytes = DataUtil.getInt(buf,idx);
		idx += 4; // maxuncompbytes index
		
		maxChars = DataUtil.getInt(buf,idx);
		idx += 4;
		//=================================================================
	}
	
}
