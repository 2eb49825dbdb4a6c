/*
 * Checked exception built from a message alone or from a message and the cause it wraps.
 */
package unnamed;

/**
 * A print or print-template failure.
 */
public class PrintException extends Exception {

    public PrintException(String message) {
        super(message);
    }

    public PrintException(String message, Throwable cause) {
        super(message, cause);
    }
}
