/*
 * Contract of a loyalty rule set for one sale. It groups receipt-lifecycle callbacks that receive
 * the sale's ReceiptLines, and checks of whether the set is active, enabled or valid. It also
 * holds getter and setter pairs for the current discount and the skip-rules flag, and gives access
 * to coupons and extra lines. Only createSession declares a checked exception, RuleException.
 */
package unnamed;

import java.util.List;

// A loyalty system's rule set for one sale: it prices the receipt's lines and keeps the card's discount and coupons.
public interface LoyaltyOutcome {

    boolean isActive();

    void beginReceipt(ReceiptLines lines);

    void onLines(ReceiptLines lines, int[] map);

    PendingRequest createLine(ProductRef2 product, LineContext context);

    String getDescription();

    Amount getRate();

    boolean isValid();

    TransactionDetails createSession() throws RuleException;

    void onEvent(boolean code, LineContext context);

    RuleResult calculate(ReceiptLines lines);

    Header createHeader();

    void onFinish(ReceiptLines lines);

    void onPrint(Printer printer, String text, ReceiptLines lines);

    boolean canApply(DiscountType2 type, Amount discount);

    String getTag();

    void onUpdate(LineContext context, UpdateInfo status);

    int getPriority();

    void setCurrentDiscount(Discount discount);

    Discount getCurrentDiscount();

    void putCouponDiscount(String coupon, Discount discount, CouponSink sink);

    boolean isEnabled();

    boolean hasDiscount();

    boolean isSkipRules();

    void setSkipRules(boolean skip);

    void onToggle(boolean enabled);

    List<CouponItem> registerCoupon(CouponSet coupons);

    ExtraLine[] getExtraLines();

    void onCalc(ReceiptLines lines);

    void setAltRate(Amount rate);

    ExtraLine[] getExtraItems();
}
