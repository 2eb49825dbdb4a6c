/*
 * Read-only view of an applied points rule, giving everything needed to write its rows.
 */
package unnamed;

import java.util.List;

/**
 * A points rule applied on a receipt, as written to ReceiptPoints / ReceiptItemRule /
 * ReceiptPointsParam.
 */
public interface PointsRule {

    ProductRef2 getRuleId();

    RuleType getRuleType();

    Amount getDiscountedValue();

    ProductRef2 getReceiptPointsAccountId();

    String getCouponCode();

    PointsRuleType getPointsRuleType();

    Amount getNumber2();

    Amount getNumber3();

    int getReceiptPointsReqCount();

    int getReceiptPointsReqRatioDiv();

    /**
     * Per-line rule rows, in addition to the rule's own totals.
     */
    List<ReceiptItemRule> getReceiptItemRules();

    List<PointsParam> getPointsParams();
}
