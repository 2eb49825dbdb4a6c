/*
 * Lookup point over the cash point's card services: lists them, picks the one for a card number
 * and gives the fallback rule set.
 */
package unnamed;

/** The loyalty card services of the cash point. */
public interface CardServiceRegistry {

    CardService[] getServices();

    /** The service that handles the card number, or null. */
    CardService findService(String cardNumber, boolean silent) throws LoyaltyServiceException;

    /** The response that stands when no card is assigned. */
    LoyaltyRuleSet getDefaultResponse() throws LoyaltyServiceException;
}
