/*
 * Drives LoyaltyTransaction against an in-memory LoyaltyService whose card lookup either succeeds
 * with rate 5 and transaction id 7 or throws. The rules come from the service's rule source as
 * DataMap records. Each outcome's calculate walks an in-memory receipt and writes its results back
 * through setDiscount and setQuantity, and the tests read the receipt's arrays. In this receipt,
 * getValue returns the quantity, getQuantity the line gross and setQuantity replaces the current
 * unit price, so the checks read price and discount directly.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

// Client-side loyalty discounts: quantity rules with the balance cap, the default rate, Shell coupons and a refused card.
class LoyaltyTransactionTest {

    // A receipt in memory: product, quantity, base and current unit price, discount, skipped flag.
    static class Receipt implements ReceiptLines {
        /**
         * The arrays run in parallel by line index; all have product.length entries, and skipped
         * must be at least that long.
         */
        final int[] product;
        final Amount[] qty;
        final Amount[] base;
        final Amount[] price;
        final Discount[] discount;
        final boolean[] skipped;

        /**
         * Every line starts with its current price equal to its base price and a NONE discount of
         * zero.
         */
        Receipt(int[] product, double[] qty, double[] price, boolean[] skipped) {
            int n = product.length;
            this.product = product;
            this.qty = new Amount[n];
            this.base = new Amount[n];
            this.price = new Amount[n];
            this.discount = new Discount[n];
            this.skipped = skipped;
            for (int i = 0; i < n; i++) {
                this.qty[i] = AmountFactory.of(qty[i]);
                this.base[i] = AmountFactory.of(price[i]);
                // Later setQuantity calls replace the slot in price, so base keeps the original
                // price.
                this.price[i] = this.base[i];
                this.discount[i] = Discounts.create(DiscountType2.NONE, AmountFactory.ZERO);
            }
        }

        public int getCount() { return product.length; }
        public boolean isSkipped(int i) { return skipped[i]; }
        /**
         * The int product number becomes an identifier from a new factory on each call.
         */
        public ProductRef2 getProduct(int i) { return IdentifierFactories.create().createIntIdentifier(product[i]); }
        public String getLineId(int i) { return Integer.toString(i + 1); }
        public Amount getValue(int i) { return qty[i]; }
        /**
         * Current unit price times quantity, so product 2 in the first test gives 12.5 × 3 = 37.5
         * before its rule and 11 × 3 = 33 after.
         */
        public Amount getQuantity(int i) { return price[i].multiply(qty[i]); }
        public Amount getBasePrice(int i) { return base[i]; }
        /**
         * The rate is applied only for a RATE discount; any other type leaves the gross.
         */
        public Amount getNetValue(int i) {
            Amount gross = price[i].multiply(qty[i]);
            return discount[i].getType() == DiscountType2.RATE ? gross.applyRate(discount[i].getAmount()) : gross;
        }
        /**
         * Every line reports a zero line total, status 1 and eligibility for everything.
         */
        public Amount getLineTotal(int i) { return AmountFactory.ZERO; }
        public int getStatus(int i) { return 1; }
        public boolean isEligible(int i) { return true; }
        public boolean isEligibleForRules(int i) { return true; }
        public Discount getDiscount(int i) { return discount[i]; }
        public void setDiscount(int i, Discount d) { discount[i] = d; }
        public void setQuantity(int i, Amount p) { price[i] = p; }
        /**
         * Sums getQuantity over all lines, skipped ones included; the first receipt gives 20 +
         * 37.5 + 4 + 20 = 81.5 before any rule.
         */
        public Amount getTotal() {
            Amount t = AmountFactory.ZERO;
            for (int i = 0; i < getCount(); i++) {
                t = t.add(getQuantity(i));
            }
            return t;
        }
        /**
         * Value discounts are ignored, so they leave no trace in the arrays.
         */
        public void applyValueDiscount(Amount value) { }
    }

    /**
     * The rule record holds Id, Kind under its enum name, one trigger product in an INTEGER list,
     * and one level with Threshold and Value as BigDecimal.
     */
    private static DataMap rule(int id, PromotionType kind, int trigger, double threshold, double value) {
        DataMap def = new DataMap();
        def.put("Id", Integer.valueOf(id));
        def.put("Kind", kind.name());
        DataList triggers = new DataList(ValueType.INTEGER);
        triggers.add(Integer.valueOf(trigger));
        def.put("TriggerProducts", triggers);
        DataMap level = new DataMap();
        level.put("Threshold", BigDecimal.valueOf(threshold));
        level.put("Value", BigDecimal.valueOf(value));
        DataList levels = new DataList(ValueType.STRUCT);
        levels.add(level);
        def.put("Levels", levels);
        return def;
    }

    // The loyalty server: base rate 5, balance 12, the given rules; a refused card throws.
    private static LoyaltyService server(final DataRecord[] rules, final boolean refuse) {
        // The refuse flag is checked before any result is built, so a refused card never yields a
        // LoyaltyResult.
        return new LoyaltyService() {
            public LoyaltyResult processCard(String number, boolean offline) throws LoyaltyServiceException {
                if (refuse) {
                    throw new LoyaltyServiceException("Karta zablokowana");
                }
                return new LoyaltyResult() {
                    public Amount getAmount() { return AmountFactory.of(5); }
                    public boolean isSuccess() { return true; }
                    public String getMessage() { return ""; }
                    public boolean isRetryable() { return false; }
                    public Long getTransactionId() { return Long.valueOf(7); }
                    public boolean isFinal() { return true; }
                };
            }
            public BigDecimal getBalance() { return BigDecimal.valueOf(12); }
            public void reset() { }
            public RuleSource getLoyaltyInfo() {
                // Only getRules is overridden, and it hands back the array given to server.
                return new RuleSourceImpl(null, "C", RuleSourceKind.Loyalty, "Comarch", "") {
                    public DataRecord[] getRules() { return rules; }
                };
            }
            public DataRecord getResponse() { return new DataMap(); }
            public RefreshFlags getFlags() {
                return new RefreshFlags() {
                    public boolean isInfoChanged() { return false; }
                    public boolean areMessagesChanged() { return false; }
                    public boolean isBalanceChanged() { return false; }
                };
            }
            // No per-product promotions are offered.
            public PromotionResponse getPromotions(ProductRef2 product) { return null; }
            public String getCardNumber() { return "C1"; }
        };
    }

    @Test
    void discountsPricesCouponsAndRefusal() throws Exception {
        // Product 1 has quantity 2, meeting its threshold of 2, and product 2 has quantity 3,
        // meeting its threshold of 3.
        DataRecord[] rules = {
            rule(1, PromotionType.Progowy_Ilosciowy, 2, 3, 11.00),   // 3 or more of product 2 cost 11.00 each
            rule(2, PromotionType.Ilosciowy_staly, 1, 2, 9),         // 2 or more of product 1: rate 9 on top of the base 5
        };
        LoyaltyTransaction transaction = new LoyaltyTransaction(server(rules, false), true, AmountFactory.of(10), AmountFactory.of(50), false);
        // One outcome for card C1 is reused for both calculations below, so the coupon check sees
        // the prices the first pass left.
        LoyaltyOutcome outcome = transaction.processTransaction("C1", false);
        Receipt receipt = new Receipt(new int[] {1, 2, 3, 4}, new double[] {2, 3, 1, 1}, new double[] {10, 12.5, 4, 20},
                new boolean[] {false, false, true, false});

        assertTrue(outcome.calculate(receipt).isSuccess());
        assertEquals(0, receipt.discount[0].getAmount().compareTo(AmountFactory.of(12)));   // 9 + 5 capped by the balance
        // The price rule lowers product 2 from 12.50 to 11.00 and leaves its discount at NONE.
        assertEquals(0, receipt.price[1].compareTo(AmountFactory.of(11)));
        assertEquals(DiscountType2.NONE, receipt.discount[1].getType());
        assertEquals(DiscountType2.NONE, receipt.discount[2].getType());                      // skipped
        assertEquals(0, receipt.discount[3].getAmount().compareTo(AmountFactory.of(5)));    // no rule: the base rate
        // The session's status message is the card number.
        assertEquals("C1", outcome.createSession().getStatusMessage());

        // Five Shell coupons of 10.00 need 250.00 of receipt at 50.00 a coupon.
        outcome.registerCoupon(new CouponSet() {
            public CouponKind getKind() { return CouponKind.ShellCoupon; }
            // Five null items; the array only gives the set its count.
            public CouponItem[] getItems() { return new CouponItem[5]; }
        });
        // After the first pass the total is 20 + 33 + 4 + 20 = 77.00. That is under the 250.00
        // that five coupons need and holds just one whole 50.00 step.
        RuleResult rejected = outcome.calculate(receipt);
        assertTrue(rejected.isRejected());
        assertTrue(rejected.getMessage().endsWith("1"));

        // A refused card gives an outcome that is not valid, and creating its session throws with
        // the server's message.
        LoyaltyOutcome refused = new LoyaltyTransaction(server(rules, true), true, AmountFactory.ZERO, AmountFactory.ZERO, false)
                .processTransaction("C2", false);
        assertFalse(refused.isValid());
        assertEquals("Karta zablokowana", assertThrows(RuleException.class, refused::createSession).getMessage());
    }

    @Test
    void thresholdOptionalAndCrossSellingRules() throws Exception {
        // nr3: above 40.00 each further 20.00 gives 10% of it, spread over the receipt's 70.00 (2.86%).
        DataMap nr3 = rule(3, PromotionType.nr3_ZakupPowyzejXPLN_RabatZProcNaKazdeKolejneYPLN, 0, 0, 0);
        // Worked: the total is 2 × 10 + 50 = 70. The 30 above 40 holds one full 20, and 10% of 20
        // is 2. 2 / 70 is 2.86%, so 10 becomes 9.71 and 50 becomes 48.57.
        DataList thresholds = new DataList(ValueType.BIGDECIMAL);
        for (int v : new int[] {40, 20, 10}) {
            thresholds.add(BigDecimal.valueOf(v));
        }
        nr3.put("Thresholds", thresholds);
        DataMap optional = rule(4, PromotionType.Wartosciowy_staly, 0, 0, 30);
        optional.put("Optional", Boolean.TRUE);
        Receipt receipt = new Receipt(new int[] {1, 2}, new double[] {2, 1}, new double[] {10, 50}, new boolean[2]);
        // processCurrent calculates without a card number, whereas processTransaction is given
        // "C1".
        new LoyaltyTransaction(server(new DataRecord[] {nr3, optional}, false), true, AmountFactory.ZERO, AmountFactory.ZERO, false)
                .processCurrent().calculate(receipt);
        assertEquals(0, receipt.price[0].compareTo(AmountFactory.parse("9.71")));
        assertEquals(0, receipt.price[1].compareTo(AmountFactory.parse("48.57")));
        assertEquals(DiscountType2.NONE, receipt.discount[0].getType());   // optional rules are off without a card

        // Cross-selling: one unit of product 1 pairs with the one unit of product 2: rate 5 on top of the base 5.
        DataMap cross = rule(5, PromotionType.Cross_sellingowe, 1, 0, 0);
        // TargetProducts names product 2 as the partner of trigger product 1, and RateValue 5 is
        // the extra rate.
        DataList joint = new DataList(ValueType.INTEGER);
        joint.add(Integer.valueOf(2));
        cross.put("TargetProducts", joint);
        cross.put("RateValue", BigDecimal.valueOf(5));
        // A fresh receipt is needed because the pass above rewrote the prices.
        receipt = new Receipt(new int[] {1, 2}, new double[] {2, 1}, new double[] {10, 50}, new boolean[2]);
        new LoyaltyTransaction(server(new DataRecord[] {cross}, false), true, AmountFactory.ZERO, AmountFactory.ZERO, false)
                .processTransaction("C1", false).calculate(receipt);
        assertEquals(0, receipt.discount[0].getAmount().compareTo(AmountFactory.of(10)));
        // Product 2, the target, gets only the base rate of 5, while trigger product 1 gets 10.
        assertEquals(0, receipt.discount[1].getAmount().compareTo(AmountFactory.of(5)));
    }
}
