/*
 * Checked exception that takes a message, and through its second constructor also keeps the cause
 * it wraps.
 */
package unnamed;

/**
 * The POS data to write are not valid.
 */
public class PosDataException extends Exception {

    public PosDataException(String message) {
        super(message);
    }

    public PosDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
