package unnamed;

/** SKELETON - to be written. */
public final class CharCache {

    public CharCache(int size) {
    }

    public char[] get(int key) {
        return null;
    }

    public void put(int key, char[] value) {
    }

    public void remove(int key) {
    }
}
