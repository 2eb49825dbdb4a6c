/*
 * Two constants only; the enum carries no codes or behaviour of its own.
 */
package unnamed;

// How a line discount is given: folded into the unit price, or as a value off the line.
public enum DiscountType3 {
    DISCOUNT_IN_PRICE, DISCOUNT_IN_VALUE_1
}
