package unnamed;

/**
 * A pool of char arrays of one length, handed out for rows and titles and taken back when they
 * leave the caches or the screen.
 */
public final class CharArrayPool {
    private char[][] free;
    private int freeCount;
    private int length;

    public CharArrayPool(int count, int length) {
        this.length = length;
        free = new char[count][];
        for (freeCount = 0; freeCount < count; freeCount++) free[freeCount] = new char[length];
    }

    /**
     * Gives a free array of the pool's length, or a new one when none is free. Asking for more
     * chars than that length throws.
     */
    public char[] acquire(int minLength) throws BookException {
        if (minLength > length) {
            throw new BookException(" CharArrayPool : " + minLength + " chars asked, arrays hold " + length);
        }
        if (freeCount == 0) return new char[length];
        char[] array = free[--freeCount];
        free[freeCount] = null;
        return array;
    }

    /**
     * Takes an array back; one beyond the pool's count is left to the garbage collector.
     */
    public void release(char[] array) throws BookException {
        if (freeCount < free.length) free[freeCount++] = array;
    }
}
