/*
 * Checked exception, with an optional message, for a shift that is already closed.
 */
package unnamed;

/**
 * The cashier session (shift) asked for is already closed.
 */
public class ClosedSessionException extends Exception {

    public ClosedSessionException() {
        super();
    }

    public ClosedSessionException(String message) {
        super(message);
    }
}
