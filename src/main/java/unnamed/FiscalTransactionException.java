/*
 * Checked exception carrying a message and the underlying cause.
 */
package unnamed;

/**
 * A fiscal-report transaction could not be opened.
 */
public class FiscalTransactionException extends Exception {

    public FiscalTransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
