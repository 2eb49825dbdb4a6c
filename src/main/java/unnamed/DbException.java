/*
 * Unchecked exception for database access failures, with a message and an optional cause.
 * getDescription and getErrorMessage both return that message.
 */
package unnamed;

/**
 * Low-level SQL/DAO error.
 */
public class DbException extends RuntimeException {

    public DbException(String message) {
        super(message);
    }

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }

    // Alias of getMessage() kept for its many callers.
    public String getDescription() {
        return getMessage();
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
