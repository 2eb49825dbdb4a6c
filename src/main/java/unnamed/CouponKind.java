/*
 * The two kinds read through CouponSet.getKind.
 */
package unnamed;

// Kind of a coupon set: Shell coupons spread their value over the receipt; others only mark the receipt as couponed.
public enum CouponKind {
    ShellCoupon, Coupon
}
