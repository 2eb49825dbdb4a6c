/*
 * Declares a read-only view of a loyalty answer plus two mutating hooks: setSaleData hands in the
 * receipt data, and attach, detach and refresh manage PosContextSnapshot listeners one at a time.
 */
package unnamed;

/**
 * The answer of a loyalty card service for one card or customer: whether it was accepted (else a
 * message), the card, the customer code, the pending points and a reader of the loyalty account.
 * Listeners (PosContextSnapshot) are attached to be told of later changes.
 */
public interface LoyaltyRuleSet {

    boolean isAccepted();

    String getMessage();

    Header getCustomerCard();

    RuleReader getRuleReader();

    String getCustomerCode();

    Amount getPoints();

    void setSaleData(ReceiptSaleData saleData);

    void attach(PosContextSnapshot listener);

    void detach(PosContextSnapshot listener);

    void refresh(PosContextSnapshot listener);
}
