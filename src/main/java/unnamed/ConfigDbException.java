/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package unnamed;

public class ConfigDbException extends Exception {

    public ConfigDbException(String message) {
        super(message);
    }

    public ConfigDbException(String message, Throwable cause) {
        super(message, cause);
    }
}
