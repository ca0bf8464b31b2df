package unnamed;

/**
 * Checked exception thrown across the book readers when a file is missing, short or malformed.
 */
public final class BookException extends Exception {

    public BookException(String message) {
        super(message);
    }
}
