/*
 * Adds to a loyalty rule set whether its card is linked, and the linked customer's key.
 */
package unnamed;

/** A loyalty response whose card is linked to a customer of the customer list, named by its key. */
public interface LinkedCustomerRuleSet extends LoyaltyRuleSet {

    boolean isCustomerLinked();

    String getCustomerKey();
}
