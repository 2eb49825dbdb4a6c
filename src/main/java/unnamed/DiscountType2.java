/*
 * The kind half of a Discount and of a DiscountSlot; the amount travels alongside it.
 */
package unnamed;

// Kind of a discount: none, a rate in percent, or a value.
public enum DiscountType2 {
    NONE, RATE, VALUE
}
