package unnamed;

import java.util.Hashtable;

/**
 * Rows or titles by int key. The paginator thread fills it while the UI thread reads it; the
 * Hashtable's methods are synchronized.
 */
public final class CharCache {
    private Hashtable table;

    public CharCache(int size) {
        table = new Hashtable(size);
    }

    /** The array put at key, or null when absent. */
    public char[] get(int key) {
        return (char[]) table.get(new Integer(key));
    }

    public void put(int key, char[] value) {
        table.put(new Integer(key), value);
    }

    public void remove(int key) {
        table.remove(new Integer(key));
    }
}
