/*
 * Checked exception for failed assortment id, code and link lookups, with an optional cause.
 */
package unnamed;

public class AssortmentLookupException extends Exception {

    public AssortmentLookupException(String message) {
        super(message);
    }

    public AssortmentLookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
