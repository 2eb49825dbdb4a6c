/*
 * Contract for loyalty card services: each verify call returns the LoyaltyRuleSet that applies to
 * the card or customer, or throws LoyaltyServiceException.
 */
package unnamed;

import pl.com.galnolix.pinpad.IPinpad.IPinpadVerifyInfo;

/** A loyalty card service: verifies a card number, a card read by the pin pad, or a customer. */
public interface CardService {

    LoyaltyRuleSet verifyCard(String cardNumber, boolean silent) throws LoyaltyServiceException;

    LoyaltyRuleSet verifyCard(IPinpadVerifyInfo cardInfo, boolean silent) throws LoyaltyServiceException;

    LoyaltyRuleSet verifyCustomer(InvoiceParty customer) throws LoyaltyServiceException;
}
