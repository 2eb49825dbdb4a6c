/*
 * Checked exception ConfigStore.getValue throws for a missing password; a cause may be attached.
 */
package unnamed;

public class ConfigAccessException extends Exception {

    public ConfigAccessException(String message) {
        super(message);
    }

    public ConfigAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
