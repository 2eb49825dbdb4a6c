/*
 * Lookups by product id (whether it is covered, whether it is discounted, its rate, its price), a
 * write through applyDiscount with a percent flag, and setQuery and getItems, which may throw
 * DiscountException.
 */
package unnamed;

// The product discounts a document editor applies (prices and rates by product).
public interface DiscountSource {

    boolean containsProduct(ProductRef2 pid);

    boolean isDiscounted(ProductRef2 pref);

    Amount getDiscountRate(ProductRef2 pid);

    Amount getPrice(ProductRef2 pid);

    int applyDiscount(ProductRef2 pref, Amount price, boolean percent);

    void setQuery(ProductRef2 q) throws DiscountException;

    DiscountItem[] getItems() throws DiscountException;

    // told when the document's customer changed; discounts that do not depend on it ignore it
    default void onCustomerChanged(ProductRef2 customerId) {
    }
}
