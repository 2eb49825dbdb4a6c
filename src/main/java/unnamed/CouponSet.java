/*
 * Read-only view; the kind decides how the items affect a receipt.
 */
package unnamed;

// Coupons registered with a loyalty rule set: their kind and items.
public interface CouponSet {

    CouponKind getKind();

    CouponItem[] getItems();
}
