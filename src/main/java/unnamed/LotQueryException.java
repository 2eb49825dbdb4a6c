/*
 * Unchecked exception, built only with a message and a cause.
 */
package unnamed;

// A failed read of the back-office caches (assortment, product ids).
public class LotQueryException extends RuntimeException {

    public LotQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
