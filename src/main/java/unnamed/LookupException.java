/*
 * Checked exception carrying a message and optionally a cause.
 */
package unnamed;

public class LookupException extends Exception {

    public LookupException(String message) {
        super(message);
    }

    public LookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
