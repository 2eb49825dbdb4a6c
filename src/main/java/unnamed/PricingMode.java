/*
 * One-constant enum. PriceCalc rounds piece by piece only when this mode is passed with roundEach
 * set and no shared rule.
 */
package unnamed;

// How PriceCalc prices portions: each split piece rounded to the grosz on its own.
public enum PricingMode {
    VDPR_STANDARD_WITH_SPLIT_ITEMS
}
