/*
 * Checked exception for a database transaction that failed to start or end, with an optional cause
 * that keeps the underlying error.
 */
package unnamed;

/**
 * A database transaction could not be started or ended.
 */
public class TransactionException extends Exception {

    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
