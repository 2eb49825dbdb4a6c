/*
 * Checked exception that takes a message, optionally with the cause it wraps.
 */
package unnamed;

public class ProcessException extends Exception {

    public ProcessException(String message) {
        super(message);
    }

    public ProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
