/*
 * Holds the five outcomes that ProductRecord.compare computes, fixed at construction. Columns the
 * incoming card leaves unset count as equal. So a false name, price, tax or unit flag always comes
 * with a false identical flag, while identical can be false with all four true.
 */
package pl.com.galnolix.pos72db;

// What a stored product card and an incoming one have in common (ProductRecord.compare).
public class ProductCompareResult {

    private final boolean nameEqual;
    private final boolean priceEqual;
    private final boolean taxEqual;
    private final boolean unitEqual;
    private final boolean identical;

    public ProductCompareResult(boolean nameEqual, boolean priceEqual, boolean taxEqual, boolean unitEqual,
            boolean identical) {
        this.nameEqual = nameEqual;
        this.priceEqual = priceEqual;
        this.taxEqual = taxEqual;
        this.unitEqual = unitEqual;
        this.identical = identical;
    }

    public boolean isNameEqual() {
        return nameEqual;
    }

    public boolean isPriceEqual() {
        return priceEqual;
    }

    public boolean isTaxEqual() {
        return taxEqual;
    }

    public boolean isUnitEqual() {
        return unitEqual;
    }

    // True when every compared field of the two cards is the same.
    public boolean isIdentical() {
        return identical;
    }
}
