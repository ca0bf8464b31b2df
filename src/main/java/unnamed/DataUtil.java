package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static byte helpers; multi-byte values are big-endian, as DataInputStream writes them.
 */
public final class DataUtil {

    private DataUtil() {
    }

    /**
     * Reads exactly buf.length bytes, or throws a BookException naming the tag.
     */
    public static void readBlock(String tag, byte[] buf, InputStream in) throws BookException {
        readBytes(tag, buf, in, buf.length);
    }

    /**
     * Reads exactly len bytes into the start of buf, or throws a BookException naming the tag.
     */
    public static void readBytes(String tag, byte[] buf, InputStream in, int len) throws BookException {
        int done = 0;
        try {
            while (done < len) {
                int n = in.read(buf, done, len - done);
                if (n < 0) break;
                done += n;
            }
        } catch (IOException e) {
            throw new BookException(" " + tag + " : IOException " + e.getMessage());
        }
        if (done < len) {
            throw new BookException(" " + tag + " : end of stream after " + done + " of " + len + " bytes");
        }
    }

    public static int getInt(byte[] buf, int offset) {
        return ((buf[offset] & 0xff) << 24) | ((buf[offset + 1] & 0xff) << 16)
            | ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
    }

    public static long getLong(byte[] buf, int offset) {
        return ((long) getInt(buf, offset) << 32) | (getInt(buf, offset + 4) & 0xffffffffL);
    }

    /**
     * Returns the number of bytes written, 4.
     */
    public static int putInt(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value >> 24);
        buf[offset + 1] = (byte) (value >> 16);
        buf[offset + 2] = (byte) (value >> 8);
        buf[offset + 3] = (byte) value;
        return 4;
    }

    /**
     * Returns the number of bytes written, 8.
     */
    public static int putLong(byte[] buf, int offset, long value) {
        putInt(buf, offset, (int) (value >> 32));
        return 4 + putInt(buf, offset + 4, (int) value);
    }

    /**
     * Number of significant bits of n: 255 gives 8, 256 gives 9.
     */
    public static int bitLength(int n) {
        int bits = 0;
        while (n != 0) {
            n >>>= 1;
            bits++;
        }
        return bits;
    }

    public static String toHex(int value) {
        return Integer.toHexString(value);
    }
}
