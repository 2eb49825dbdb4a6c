/*
 * Checked exception with no-argument, message and message-with-cause constructors;
 * LoyaltyConnectionImpl raises it for closed connections, unknown commands and client failures.
 */
package unnamed;

// No connection to the loyalty server, or a failed exchange over it.

public class LoyaltyConnectionException extends Exception {

    public LoyaltyConnectionException() {
        super();
    }

    public LoyaltyConnectionException(String message) {
        super(message);
    }

    public LoyaltyConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
