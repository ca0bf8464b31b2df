package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 *  Reads a section followed by a length-prefixed data block
 *  and an optional string map.
 *
 **/
public final class ChunkReader {

    public VblArray section;

    public byte[] data;

    public ChunkReader(){
    }
        
    /**
     * Call this constructor to create a new object
     * with a data buffer of the given length.
     */
    public ChunkReader(InputStream stream,int len) throws BookException {      
	// data is preallocated with len; readFrom replaces it only when the chunk needs more room.
	data = new byte[len];
	readFrom(stream);
    }

    /** readFrom will read values into this 
     *  object if it has enough room for them,
     *  else it will allocate space, read values in
     */
    public final ChunkReader readFrom(InputStream inputstream) throws BookException {

	try {
		
	    int dataLength;
	    /// Read 1 Int ==4 bytes
	    final byte[] buf = new byte[4];
				
	    // This first int is read only to skip it; buf is overwritten by the length read below.
	    DataUtil.readBlock("VOa",buf,inputstream);
		
	    section = new VblArray(inputstream);
		
	    DataUtil.readBlock("VOb",buf,inputstream);
		
	    dataLength = DataUtil.getInt(buf, 0);
		
	    if (dataLength < 0){
		throw new BookException(" ChunkReader : invalid data length " + dataLength);
	    }
		
	    // An existing buffer is reused when it is large enough, so data.length can exceed the
	    // payload size.
	    if (data == null || data.length < dataLength){
		data = new byte[dataLength];
	    }
		
	    DataUtil.readBytes("VOc",data,inputstream,dataLength);
				
	    //===============================================         
	    int pcount = inputstream.read();
	    // A nonzero count byte means a string map follows; it is read only to move past it and is
	    // then discarded.
	    if (pcount != 0){
		new StringMap(inputstream);
	    }
	    //===============================================         

	    return this;
	}
	catch(IOException e){
	    throw new BookException(" ChunkReader : IOException " + e.getMessage());
	}
    }


}
