/*
 * Two constant modes with no data.
 */
package unnamed;

// Which rules are counted or loaded with respect to loyalty-point rules.
public enum LoyaltyMode {
    ALL, ALL_WITHOUT_LOYALTY_POINT
}
