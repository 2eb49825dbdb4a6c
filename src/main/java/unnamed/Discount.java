/*
 * Read-only pair of a discount kind and its amount; Discounts.create builds the implementation
 * shown here.
 */
package unnamed;

// A discount: its kind (none, rate in percent, value) and its amount (made by Discounts.create).
public interface Discount {

    DiscountType2 getType();

    Amount getAmount();

}
