/*
 * A plain two-value enum with no fields or behaviour of its own.
 */
package unnamed;

// What the loyalty server is told about a rule of a sale: nothing new, or that the customer has read it.
public enum LoyaltyRuleState {
    NONE, NOTIFY_READ
}
