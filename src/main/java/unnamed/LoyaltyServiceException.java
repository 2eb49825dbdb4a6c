/*
 * A checked exception, so every caller of the loyalty service must catch or declare it; the three
 * constructors mirror those of Exception.
 */
package unnamed;

// The loyalty service could not serve the call (configuration, connection).

public class LoyaltyServiceException extends Exception {

    public LoyaltyServiceException() {
        super();
    }

    public LoyaltyServiceException(String message) {
        super(message);
    }

    public LoyaltyServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
