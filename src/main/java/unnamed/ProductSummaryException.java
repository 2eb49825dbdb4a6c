/*
 * A checked exception that always carries a cause; there is no constructor that takes a message
 * alone.
 */
package unnamed;

public class ProductSummaryException extends Exception {

    public ProductSummaryException(String message, Throwable cause) {
        super(message, cause);
    }
}
