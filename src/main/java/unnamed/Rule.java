/*
 * A read-only contract. A cache can identify a rule, decide whether it applies from its activity
 * flag, date range, week days and daily times, read its priority and order, and index it by its
 * product entries.
 */
package unnamed;

import java.util.List;
import java.util.Set;

// A promotion rule as cached by RuleCache (built by PromoRule.fromRecord; RuleBase implements it).
public interface Rule {

    // A numbered rule attribute (e.g. 85: 1 moves the rule 10000 places later in the order).
    interface Attribute {
        int getValue();
    }

    /**
     * getKey and getId are separate accessors; RuleBase returns the same rule id from both.
     */
    ProductRef2 getKey();

    ProductRef2 getId();

    String getRuleId();

    String getName();

    String getDescription();

    RuleType getType();

    boolean isActive();

    DatePeriod getValidFrom();

    DatePeriod getValidTo();

    Integer getPriority();

    int getOrder();

    // null when the rule has no such attribute.
    Attribute getAttribute(int attributeId);

    // The days of the week the rule is valid on (DatePeriod.getDayOfWeek values).
    Set<Integer> getDaysOfWeek();

    // Time of day the rule starts and ends; null: no limit.
    DatePeriod getTimeFrom();

    DatePeriod getTimeTo();

    // The product entries whose codes index the rule.
    List<ProductRef> getProductRefs();
}
