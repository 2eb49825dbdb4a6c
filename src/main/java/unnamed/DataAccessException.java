/*
 * Checked exception for a failed data access, with or without an underlying cause.
 */
package unnamed;

public class DataAccessException extends Exception {

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
