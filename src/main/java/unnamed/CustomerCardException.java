/*
 * Checked exception for customer card failures, with or without a cause.
 */
package unnamed;

public class CustomerCardException extends Exception {

    public CustomerCardException(String message) {
        super(message);
    }

    public CustomerCardException(String message, Throwable cause) {
        super(message, cause);
    }
}
