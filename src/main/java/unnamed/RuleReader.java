package unnamed;

/** Reads the loyalty account of a card: its points, discounts and transactions. */
public interface RuleReader {

    Amount getPoints();

    LoyaltyDiscount[] getDiscounts();

    RecordCursor getTransactions() throws Exception;
}
