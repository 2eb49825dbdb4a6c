/*
 * Checked exception with no-argument, message and message-with-cause constructors, kept apart from
 * LoyaltyConnectionException.
 */
package unnamed;

// The loyalty server refused or could not answer one request.

public class LoyaltyRequestException extends Exception {

    public LoyaltyRequestException() {
        super();
    }

    public LoyaltyRequestException(String message) {
        super(message);
    }

    public LoyaltyRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
