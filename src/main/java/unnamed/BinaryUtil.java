package unnamed;

/**
 * Text helpers for dumps and picker cells.
 */
public final class BinaryUtil {

    private BinaryUtil() {
    }

    /**
     * The decimal value right-aligned in width characters (longer values are not cut).
     */
    public static String formatInt(int value, int width) {
        StringBuffer buf = new StringBuffer();
        buf.append(value);
        while (buf.length() < width) {
            buf.insert(0, ' ');
        }
        return buf.toString();
    }

    /**
     * Shortens a name for a picker cell of m characters: the first of its '|'-separated forms
     * that fits, else the last form cut to m characters.
     */
    public static String wrapLine(String line, int m) {
        int start = 0;
        int bar;
        while (true) {
            bar = line.indexOf('|', start);
            int end = (bar < 0) ? line.length() : bar;
            if (end - start <= m) return line.substring(start, end);
            if (bar < 0) return line.substring(start, start + m);
            start = bar + 1;
        }
    }
}
