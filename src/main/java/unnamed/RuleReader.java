/*
 * Points and discounts fail with a loyalty service error, while the transaction cursor may throw
 * any exception.
 */
package unnamed;

/** Reads the loyalty account of a card: its points, discounts and transactions. */
public interface RuleReader {

    Amount getPoints() throws LoyaltyServiceException;

    LoyaltyDiscount[] getDiscounts() throws LoyaltyServiceException;

    RecordCursor getTransactions() throws Exception;
}
