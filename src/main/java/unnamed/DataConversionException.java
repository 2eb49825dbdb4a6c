/*
 * Checked exception thrown when a record cannot become the requested object. The cause constructor
 * keeps the underlying error.
 */
package unnamed;

/**
 * A record could not be converted to the requested object.
 */
public class DataConversionException extends Exception {

    public DataConversionException(String message) {
        super(message);
    }

    public DataConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
