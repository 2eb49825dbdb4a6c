/*
 * Holds a points rule in two parts: the constructor fixes its identity, numbers, line rules and
 * parameters, and package-private setters fill in the rest afterwards. Only the discounted value
 * can be both given at construction and replaced later.
 */
package unnamed;

import java.util.List;

/**
 * The points rule built by PointsRules2. The three amounts are the discounted value (Number_1) and
 * Number_2 / Number_3 of the ReceiptPoints row.
 */
class PointsRuleImpl implements PointsRule {

    private final ProductRef2 ruleId;
    private final String name;
    private final String description;
    private final RuleType ruleType;
    /**
     * Not final, because setDiscountedValue may replace the value passed to the constructor.
     */
    private Amount discountedValue;
    private final Amount number2;
    private final Amount number3;
    /**
     * Both lists are stored as passed in, not copied, so changes the caller makes to them show up
     * here.
     */
    private final List<ReceiptItemRule> receiptItemRules;
    private final int receiptPointsReqCount;
    private final int receiptPointsReqRatioDiv;
    private final List<PointsParam> pointsParams;
    /**
     * Starts as None until setPointsRuleType is called.
     */
    private PointsRuleType pointsRuleType = PointsRuleType.None;
    /**
     * Starts as an empty string, not null, until a coupon is set.
     */
    private String couponCode = "";
    /**
     * These three start null and stay null until their setters are called.
     */
    private ProductRef2 receiptPointsAccountId;
    private Amount consumptionAmount;
    private DiscountSlot discountSlot;

    PointsRuleImpl(ProductRef2 ruleId, String name, String description, RuleType ruleType, Amount discountedValue,
            Amount number2, Amount number3, List<ReceiptItemRule> receiptItemRules, int receiptPointsReqCount,
            int receiptPointsReqRatioDiv, List<PointsParam> pointsParams) {
        this.ruleId = ruleId;
        this.name = name;
        this.description = description;
        this.ruleType = ruleType;
        this.discountedValue = discountedValue;
        this.number2 = number2;
        this.number3 = number3;
        this.receiptItemRules = receiptItemRules;
        this.receiptPointsReqCount = receiptPointsReqCount;
        this.receiptPointsReqRatioDiv = receiptPointsReqRatioDiv;
        this.pointsParams = pointsParams;
    }

    public ProductRef2 getRuleId() {
        return ruleId;
    }

    /**
     * Name and description are not part of PointsRule, so code holding only the interface cannot
     * read them.
     */
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public RuleType getRuleType() {
        return ruleType;
    }

    public Amount getDiscountedValue() {
        return discountedValue;
    }

    /**
     * Package-private, as are all the setters, so only code in this package can change a built
     * rule.
     */
    void setDiscountedValue(Amount discountedValue) {
        this.discountedValue = discountedValue;
    }

    public Amount getNumber2() {
        return number2;
    }

    public Amount getNumber3() {
        return number3;
    }

    public List<ReceiptItemRule> getReceiptItemRules() {
        return receiptItemRules;
    }

    public int getReceiptPointsReqCount() {
        return receiptPointsReqCount;
    }

    public int getReceiptPointsReqRatioDiv() {
        return receiptPointsReqRatioDiv;
    }

    public List<PointsParam> getPointsParams() {
        return pointsParams;
    }

    public PointsRuleType getPointsRuleType() {
        return pointsRuleType;
    }

    void setPointsRuleType(PointsRuleType pointsRuleType) {
        this.pointsRuleType = pointsRuleType;
    }

    public String getCouponCode() {
        return couponCode;
    }

    void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public ProductRef2 getReceiptPointsAccountId() {
        return receiptPointsAccountId;
    }

    void setReceiptPointsAccountId(ProductRef2 receiptPointsAccountId) {
        this.receiptPointsAccountId = receiptPointsAccountId;
    }

    /**
     * Also outside the PointsRule interface, as is getDiscountSlot.
     */
    public Amount getConsumptionAmount() {
        return consumptionAmount;
    }

    void setConsumptionAmount(Amount consumptionAmount) {
        this.consumptionAmount = consumptionAmount;
    }

    public DiscountSlot getDiscountSlot() {
        return discountSlot;
    }

    void setDiscountSlot(DiscountSlot discountSlot) {
        this.discountSlot = discountSlot;
    }
}
