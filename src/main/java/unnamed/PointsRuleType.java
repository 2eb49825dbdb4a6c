/*
 * The three kinds a points rule can have.
 */
package unnamed;

// Kind of a points rule: stored as ReceiptPointsType 1 (None), 2 (Emission), 3 (Consuption).
public enum PointsRuleType {
    None, Emission, Consuption
}
