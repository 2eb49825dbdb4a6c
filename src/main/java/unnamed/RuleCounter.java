/*
 * Declares the count of stored promotion rules, chosen by whether an index is used and by loyalty
 * mode.
 */
package unnamed;

// Counts the promotion rules stored in the engine (PosPremiumController.countItems over ShiftParams).
public interface RuleCounter {
    int countRules(boolean useIndex, LoyaltyMode mode);
}
