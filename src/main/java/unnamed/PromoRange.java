/*
 * An immutable holder of a price interval, a parameter type and a product list, all set once in
 * the constructor. The list reference is stored as passed, so later changes the caller makes to it
 * show through.
 */
package unnamed;

import java.util.List;

/**
 * A price range of a MIX rule: the products of one parameter type whose price lies between min
 * and max (read by the rule engine through RuleBase.priceRanges).
 */
public class PromoRange {

    private final Amount minPrice;
    private final Amount maxPrice;
    private final int type;
    private final List<ProductRef> products;

    public PromoRange(Amount minPrice, Amount maxPrice, int type, List<ProductRef> products) {
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.type = type;
        this.products = products;
    }
}
