/*
 * A checked exception for failed product lookups; the second constructor keeps the underlying
 * cause for the stack trace.
 */
package unnamed;

public class ProductLookupException extends Exception {

    public ProductLookupException(String message) {
        super(message);
    }

    public ProductLookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
