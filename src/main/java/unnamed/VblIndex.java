/*
 * Multi-level index loaded from a stream: a header with break characters, an IndexValueDescriptor,
 * optional string tables per field, then VblArray levels. Each level maps a position to the start
 * of its child range. search walks a key tuple down to a position in the lowest level, encode
 * walks a position back up to its keys, and getRange bounds the keys under a prefix. load must run
 * first, and the last level is supplied through setLevel.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class VblIndex {

    private VblArray[] levels;
    private StringMap[] stringMaps;
    private int lowKey,fieldCount;
    private String[] values;
    private int[] located, keys;

    public String breakChars;
    public IndexValueDescriptor descriptor;

    public final void load( final InputStream stream ) throws BookException {
        try {
            readHeader(stream);
            fieldCount = descriptor.fieldCount;
            lowKey = descriptor.lowKey;

            // One flag byte for each field but the last tells whether a StringMap follows for that
            // field.
            final boolean[] hasStrings = new boolean[ fieldCount-1 ];
            boolean readStrings = false;
            for( int i = 0; i < (fieldCount-1); ++i ) {
                hasStrings[i] = (stream.read() != 0);
                readStrings = readStrings || hasStrings[i];
            }
            stringMaps = new StringMap[ fieldCount-1 ];
            values = new String[ fieldCount-1 ];
            keys = new int[ fieldCount ];
            if( readStrings )
                for( int i = 0; i < (fieldCount-1); ++i )
                    if( hasStrings[i] )
                        stringMaps[i] = new StringMap( stream );
            levels = new VblArray[fieldCount-1];
            // Only fieldCount-2 levels are read; slot fieldCount-2 stays null until setLevel.
            for( int i = 0; i < (fieldCount-2); ++i )
                levels[i] = new VblArray( stream );
        }catch( IOException ex ) {
            throw new BookException(" VBLIndex file constructor : IOException "+ex.getMessage());
        }
        located = new int[2];
    }

    private void readHeader( InputStream istream ) throws BookException {
        final byte[] buffer = new byte[8];
        // Two four-byte lengths come first, then the descriptor, the break-character bytes and the
        // encoding-name bytes. The name is decoded as UTF-8 and then used to decode the break
        // characters.
        DataUtil.readBlock("VBa",buffer,istream);
        final int textLength = DataUtil.getInt(buffer,0);
        final int charLength = DataUtil.getInt(buffer,4);
        final byte[] strings = new byte[ textLength ];
        final byte[] chars = new byte[ charLength ];
        descriptor = new IndexValueDescriptor( istream );
        DataUtil.readBlock("VBb",strings,istream);
        DataUtil.readBlock("VBc",chars,istream);
        String charEncoding;
        try {
            charEncoding = new String(chars,"UTF-8");
            breakChars = new String(strings,charEncoding);
        } catch(UnsupportedEncodingException e) { throw new BookException(" VBLIndex : Unsupported Encoding "+e.getMessage()); }

    }

    //if item is found its key(s) will be in the index
    //key signifies the place in the lowest level (position ) of the index

    private int findIndex( final int[] keys, final int klen ) throws BookException {
        // Each key minus lowKey offsets into the current range, and the stored starts at p and p+1
        // bound the child range. Example with lowKey 1: keys (2,3) give p=1; if level 0 holds
        // starts 0,4,9, the next range is 4..8 and p=4+2=6. A key below lowKey or past the range
        // gives -1.
        int pstart = 0, pend = levels[0].length-2;
        for( int i = 0; i < klen; ++i ) {
            if( keys[i] < lowKey ) return -1;
            final int p = pstart + keys[i] - lowKey;
            if( p < 0 || p > pend ) return -1;
            else if( i == (klen-1) ) return p;

            pend = levels[i].get(p+1) - 1;
            pstart = levels[i].get(p);
        }
        return pstart;
    }

    public final long getValue( final int pos ) throws BookException {
        // A negative position is returned unchanged, so a failed search's -1 passes through.
        if( pos < 0 ) return pos; //errorcode might occur from search
        return levels[ fieldCount-2 ].get( pos );
    }
    
    public final int search( final ValueStack values ) throws BookException {
        for( int i = 0; i < fieldCount-1; ++i ) keys[i] = values.values[i];
        return findIndex( keys, fieldCount-1 );
    }

    public final void encode( final ValueStack values, final int pos ) throws BookException {
        int p = pos;
        keys[fieldCount-1] = p;
        // Walking up, locate fills located: the key is p minus located[1] plus lowKey, and
        // located[0] becomes the position one level up.
        for( int i = fieldCount-2; i > 0; --i ) {
            located = levels[i-1].locate( p, located );
            keys[i] = p - located[1] + lowKey;
            p = located[0];
        }
        keys[0] = p+lowKey;
        for( int i = 0; i < fieldCount; ++i ) {
            values.values[i] = keys[i];
        }
        resolveStrings( values );
    }

    public final void resolveStrings( final ValueStack stack ) {
        if( stringMaps != null ) {
            // The array is allocated only when missing; fields without a StringMap keep their old
            // strings.
            if( stack.strings == null )
                stack.strings = new String[ fieldCount ];
            for( int i = 0; i < (fieldCount-1); ++i )
                if( stringMaps[i] != null )
                    stack.strings[i] = stringMaps[i].getString( stack.values[i] - lowKey );
        }
    }

    private String stringAt( final int field, final int index ) {
        if( stringMaps == null )
                return null;
            else
               if( stringMaps[ field ] != null )
                    return stringMaps[ field ].getString( index );
        return null;
    }

    public final void setLevel( final VblArray level ) {
        levels[fieldCount-2] = level;
    }

    public final boolean hasStrings( final int field ) {
        if( stringMaps[ field ] != null ) return true;
        return false;
    }

    public final String[] stringArray( final int field ) {
        if( stringMaps[ field ] != null ) return stringMaps[ field ].strings;
        return null;
    }

    public final int[] getRange( final ValueStack values, final int dim, final int[] range ) throws BookException {
        int i;
        // Starts from the same top-level bounds as findIndex, and each of the first dim keys
        // narrows it to a child range. The result is rebased, so range 4..8 becomes
        // lowKey..lowKey+4; a bad key gives -1,-1.
        range[1] = (levels[0].length-2);
        range[0] = 0;
        for( i = 0; i < dim; ++i ) {
            range[0] += values.values[i] - lowKey;
            if( (values.values[i] < lowKey) || (range[0] > range[1]) ) {
                range[0] = -1;
                range[1] = -1;
                return range;
            }else {
                range[1] = levels[i].get( range[0] + 1 ) - 1;
                range[0] = levels[i].get( range[0] );
            }
        }
        range[1] = range[1] - range[0] + lowKey;
        range[0] = lowKey;

        return range;
    }

    public final String[] lookupStrings( final ValueStack stack ) {
        int i;
        for( i = 0; i < (fieldCount-1); ++i )
            values[i] = stringAt( i, stack.values[i] - lowKey );
        return values;
    }

}
