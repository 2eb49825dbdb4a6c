/*
 * Declares the remote loyalty operations that LoyaltyTransaction calls: processing a card, reading
 * the balance, rule info, response messages and refresh flags, fetching promotions per product,
 * and resetting. Every method except reset and getCardNumber can throw the service or the request
 * exception.
 */
package unnamed;

import java.math.BigDecimal;

public  interface LoyaltyService {
    LoyaltyResult processCard(String number,boolean offline) throws LoyaltyServiceException,LoyaltyRequestException;
    BigDecimal getBalance() throws LoyaltyServiceException,LoyaltyRequestException;
    void reset();
    RuleSource getLoyaltyInfo() throws LoyaltyServiceException,LoyaltyRequestException;
    DataRecord getResponse() throws LoyaltyServiceException,LoyaltyRequestException;
    /**
     * LoyaltyTransaction reads these flags after a call to decide which of info, messages and
     * balance to reload.
     */
    RefreshFlags getFlags() throws LoyaltyServiceException,LoyaltyRequestException;
    PromotionResponse getPromotions(ProductRef2 product) throws LoyaltyServiceException,LoyaltyRequestException;
    String getCardNumber();
}
