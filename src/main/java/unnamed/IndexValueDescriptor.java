/*
 * Reads a header from a stream that describes an index's fields: a field count byte, a low key
 * byte, then one type byte per field. toString renders the header as a table. VblIndex builds one
 * and takes fieldCount and lowKey from it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class IndexValueDescriptor {

    public int fieldCount;
    public int lowKey;
    public int[] fieldTypes;

    public IndexValueDescriptor( final InputStream istream ) throws BookException {
        int i;
        try {
            // read returns an unsigned byte 0..255, or -1 at end of stream; only the count is
            // tested for -1, and lowKey and the type bytes keep whatever read returns.
            fieldCount = istream.read();
            if( fieldCount < 0 ) throw new BookException(" IndexValueDescriptor : stream ended");
            lowKey = istream.read();
            fieldTypes = new int[ fieldCount ];
            for( i = 0; i < fieldCount; ++i ) {
                fieldTypes[i] = istream.read();
            }
        }catch( IOException ex ) {
            throw  new BookException(" IndexValueDescriptor Stream constructor IO Exception \r\n error message is "+ex.getMessage());
        }

    }

    public final String toString() {
        StringBuffer buf = new StringBuffer(128);
        buf.append("\r\n == Index Value Descriptor == \r\n");
        buf.append(" Field Count       = ").append(fieldCount).append("\r\n");
        buf.append(" Low Key Value     = ").append(lowKey).append("\r\n\r\n");
        buf.append(" Field Offset Length Type \r\n");
        buf.append(" ----- ------ ------ ---- \r\n");
        for( int i = 0; i < fieldCount; ++i ) {
            String type = "";
            // Type codes 0, 1 and 2 get the string, integer and recordInfo labels; any other code
            // is marked as unknown in the listing.
            if( fieldTypes[i] == 0 )
                type = " (string)";
            else if( fieldTypes[i] == 1 )
                type = " (integer)";
            else if( fieldTypes[i] == 2 )
                type = " (recordInfo)";
            else
                type = " <========= Unknown type ";
            buf.append("  ").append( BinaryUtil.formatInt( i , 2 ) ).append( "  " );
            buf.append("  ").append( BinaryUtil.formatInt( fieldTypes[i] , 1 ) );
            buf.append(type).append("    \r\n");
        }
        buf.append(" == Index Value Descriptor End == \r\n");

        return buf.toString();
    }




}
