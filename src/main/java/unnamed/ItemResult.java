/*
 * Pairs a resolved product code with its price.
 */
package unnamed;

/**
 * A scanned code resolved to a product: its code and price.
 */
public interface ItemResult {

    String getCode();

    Amount getPrice();
}
