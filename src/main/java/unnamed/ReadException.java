/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package unnamed;

public class ReadException extends Exception {

    public ReadException(String message) {
        super(message);
    }

    public ReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
