/*
 * A checked exception carrying a message and, optionally, the cause.
 */
package unnamed;

public class SaleLoadException extends Exception {

    public SaleLoadException(String message) {
        super(message);
    }

    public SaleLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
