/*
 * Two constants naming the origin of a loyalty rule.
 */
package unnamed;

// Where a loyalty rule comes from.
public enum RuleSourceKind {
    Local, Loyalty
}
