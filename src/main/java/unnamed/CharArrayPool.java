package unnamed;

/** SKELETON - to be written. */
public final class CharArrayPool {

    public CharArrayPool(int count, int length) {
    }

    public char[] acquire(int minLength) throws BookException {
        return new char[minLength];
    }

    public void release(char[] array) throws BookException {
    }
}
