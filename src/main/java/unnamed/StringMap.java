/*
 * Loads a table of strings from a stream and returns them by position. The block is a four-byte
 * size, then an encoding name with a length byte, a four-byte count, and count entries; each entry
 * is a length byte followed by that many bytes in the named encoding.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class StringMap {

    public String[] strings;
    public int count;
    public String encoding;
    public int totalLength,charWidth;

    public StringMap(InputStream istream) throws BookException { load(istream); }

    public final String getString( final int pos ) {
        // Any position outside 0..count-1 gives null instead of an exception.
        if( (0<=pos) && (pos<count) ) return strings[pos];
        return null;
    }

    private void load( final InputStream in ) throws BookException {
        final byte[] szbuf = new byte[4];
        int i,pos;
        // The size prefix is read first so the whole block can be read into one buffer of exactly
        // that size.
        DataUtil.readBlock("SMa",szbuf,in);
        final int length = DataUtil.getInt(szbuf,0);
        final byte[] buffer = new byte[ length ];
        DataUtil.readBlock("SMb",buffer,in);
        totalLength = 0;
        charWidth = 0;
        try {
            pos = 0;
            // The length bytes are unsigned, so an entry holds up to 255 bytes.
            encoding = new String(buffer,1,buffer[pos] & 0xff,"UTF-8");
            pos += (1+(buffer[pos] & 0xff)); // overskip bytelength data
            this.count = DataUtil.getInt( buffer, pos );
            this.strings = new String[ count ];
            pos += 4;
            for( i = 0; i < count; ++i ) {
                final int byteLength = buffer[pos] & 0xff;
                this.strings[i] = new String(buffer,pos+1,byteLength,encoding);
                pos += ( 1 + byteLength );  //skip bytelength data and incr pos to next string entry
                // charWidth is taken from the first entry that is not empty.
                if( charWidth == 0 && this.strings[i].length() > 0 )
                    this.charWidth = byteLength/this.strings[i].length();
                // totalLength counts characters, not bytes; toString uses it to size its buffer.
                totalLength += this.strings[i].length();
            }
        }catch(UnsupportedEncodingException e ) { throw new BookException(" StringMap : Unsupported Encoding "+encoding+"   "+e.getMessage() ); }
    }

    public final String toString() {
        StringBuffer out = new StringBuffer(this.totalLength + this.count*4);
        for(int i=0;i<count;++i)
            out.append(strings[i]).append('|');
        return out.toString();
    }

}
