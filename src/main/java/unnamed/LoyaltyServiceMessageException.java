/*
 * As a subclass, it is also caught by handlers of LoyaltyServiceException unless they catch this
 * type first.
 */
package unnamed;

/** A card service refusal whose message is shown to the cashier as it is. */
public class LoyaltyServiceMessageException extends LoyaltyServiceException {

    public LoyaltyServiceMessageException(String message) {
        super(message);
    }
}
