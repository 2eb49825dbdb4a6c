/*
 * Checked exception raised with a message, or with a message and the underlying cause kept.
 */
package unnamed;

/**
 * A stored receipt could not be read or written.
 */
public class ReceiptAccessException extends Exception {

    public ReceiptAccessException(String message) {
        super(message);
    }

    public ReceiptAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
