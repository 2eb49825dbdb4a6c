/*
 * Three constants that classify what a loyalty rule's looked-up value means.
 */
package unnamed;

// What a loyalty rule's looked-up value is: a rate in percent, or a value (fixed or by threshold).
public enum RuleKind {
    RATE, VALUE, VALUE_THRESHOLD
}
