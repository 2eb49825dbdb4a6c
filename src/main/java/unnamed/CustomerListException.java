/*
 * Checked exception with an optional cause. CustomerListEditors.create throws it for a null
 * customer list.
 */
package unnamed;

/** The customer list editor could not be created. */
public class CustomerListException extends Exception {

    public CustomerListException(String message) {
        super(message);
    }

    public CustomerListException(String message, Throwable cause) {
        super(message, cause);
    }
}
