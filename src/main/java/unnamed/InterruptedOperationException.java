/*
 * A checked exception for an operation that stopped before finishing, carrying a message and
 * optionally its cause.
 */
package unnamed;

public class InterruptedOperationException extends Exception {

    public InterruptedOperationException(String message) {
        super(message);
    }

    public InterruptedOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
