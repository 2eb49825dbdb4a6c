/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package unnamed;

public class ConfigException3 extends Exception {

    public ConfigException3(String message) {
        super(message);
    }

    public ConfigException3(String message, Throwable cause) {
        super(message, cause);
    }
}
