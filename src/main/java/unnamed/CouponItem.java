package unnamed;

// One coupon of a coupon set.
public interface CouponItem {
}
