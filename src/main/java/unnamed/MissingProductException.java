/*
 * Checked exception with message and message-plus-cause constructors, so callers must handle a
 * missing product explicitly.
 */
package unnamed;

/**
 * A product named by the exchange engine is not in the local product buffer.
 */
public class MissingProductException extends Exception {

    public MissingProductException(String message) {
        super(message);
    }

    public MissingProductException(String message, Throwable cause) {
        super(message, cause);
    }
}
