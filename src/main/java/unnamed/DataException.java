/*
 * Checked exception for an unreadable value, optionally keeping the underlying error as its cause.
 */
package unnamed;

// A value of a data collection could not be read.
public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
