/*
 * A subclass of ConfigException, so handlers of that type also catch it.
 */
package unnamed;

// A configuration entry could not be read.
public class ConfigReadException extends ConfigException {

    public ConfigReadException(String message) {
        super(message);
    }

    public ConfigReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
