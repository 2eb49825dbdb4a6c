/*
 * A single accessor that returns the discount list entry behind the line's discount.
 */
package unnamed;

// A discount given on an order line: the discount list entry it comes from.
public interface ItemDiscount {

    DiscountItem getItem();
}
