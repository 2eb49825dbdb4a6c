/*
 * Checked exception for transaction failures, with a message and an optional cause.
 */
package unnamed;

public class DbTransactionException extends Exception {

    public DbTransactionException(String message) {
        super(message);
    }

    public DbTransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
