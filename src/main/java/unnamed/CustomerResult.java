/*
 * Pairs a customer's id with the value of the card that a scanned code matched.
 */
package unnamed;

/**
 * A scanned code resolved to a customer card: the customer's id and the card's value.
 */
public interface CustomerResult {

    String getCustomerId();

    Amount getCardValue();
}
