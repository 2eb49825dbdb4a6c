/*
 * Checked exception declared by every ProductAdditionalSource read. It takes a message and,
 * optionally, a cause.
 */
package unnamed;

public class ProductAdditionalException extends Exception {

    public ProductAdditionalException(String message) {
        super(message);
    }

    public ProductAdditionalException(String message, Throwable cause) {
        super(message, cause);
    }
}
