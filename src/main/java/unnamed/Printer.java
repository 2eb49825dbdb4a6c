/*
 * Enum with four constants; their ordinal() values run from 0 for CASH to 3 for MONEY_TRANSFER.
 */
package unnamed;

// Payment type of a payment form (how a sale or invoice is settled).
public enum Printer {
    CASH,
    CARD,
    CREDIT,
    MONEY_TRANSFER
}
