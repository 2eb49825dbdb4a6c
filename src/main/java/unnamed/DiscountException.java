/*
 * Checked, so a caller of an editor method that throws it must catch or declare it; the
 * constructors take a message, a cause or both.
 */
package unnamed;

/**
 * A document editor (invoice, delivery) could not do what was asked.
 */
public class DiscountException extends Exception {

    public DiscountException(String message) {
        super(message);
    }

    public DiscountException(String message, Throwable cause) {
        super(message, cause);
    }

    public DiscountException(Throwable cause) {
        super(cause);
    }
}
