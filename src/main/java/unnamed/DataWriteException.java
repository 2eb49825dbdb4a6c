/*
 * A checked exception, so callers must catch or declare it; the second constructor keeps the
 * underlying cause.
 */
package unnamed;

/**
 * A record could not be written to the database.
 */
public class DataWriteException extends Exception {

    public DataWriteException(String message) {
        super(message);
    }

    public DataWriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
