/*
 * Checked exception Config throws for values that are missing, empty or not numbers, and for
 * failed writes.
 */
package unnamed;

public class ConfigException2 extends Exception {

    public ConfigException2(String message) {
        super(message);
    }

    public ConfigException2(String message, Throwable cause) {
        super(message, cause);
    }
}
