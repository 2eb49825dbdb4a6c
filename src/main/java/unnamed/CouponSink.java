package unnamed;

// Where a coupon discount handed to a loyalty rule set comes from.
public interface CouponSink {
}
