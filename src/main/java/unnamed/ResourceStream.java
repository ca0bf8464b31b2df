/*
 * Wraps a class-path resource as an InputStream. open looks the name up through the given class
 * and, if that finds nothing, retries with backslash separators rewritten. The read methods and
 * close then pass straight to the opened stream, so open must return true before any read.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceStream extends InputStream {

    private InputStream stream;
    private Class resourceClass;

    public ResourceStream( final Class rootClass ) throws BookException {
        resourceClass = rootClass;
        if( resourceClass == null ) throw new BookException(" CelStream - Class is null");
    }

    public final boolean open( final String name ) {
        stream = resourceClass.getResourceAsStream( name );
        if( stream == null ) {
            final String path = normalizePath( name );
            stream = resourceClass.getResourceAsStream( path );
        }
        if( stream == null ) return false;
        return true;
    }

    private static String normalizePath( final String path ) {
     char[] chars = new char[ path.length() ];
     path.getChars( 0, path.length(), chars, 0 );
     StringBuffer buf = new StringBuffer( path.length() );
     int i,forwardSeps = 0;
     for( i = 0; i < chars.length; ++i ) {
         // Only the first backslash becomes '/' and later ones are dropped, so "a\b\c" becomes
         // "a/bc".
         if( chars[i] == '\\' ) { // reverse
             if( forwardSeps == 0 ) buf.append('/'); // add the first one
             forwardSeps++;
         }else {
             buf.append( chars[i] );
         }
     }
     return buf.toString();
 }

    public final int read() throws IOException {
        return stream.read();
    }

    public final int read( byte[] buf ) throws IOException {
        return stream.read( buf );
    }

    public final int read( byte[] b, int off, int len ) throws IOException {
        return stream.read(b, off, len );
    }

    public final void close() throws IOException {
        if( stream != null ) {
            stream.close();
            // Clearing the field makes a second close do nothing.
            stream = null;
        }
    }


}
