/*
 * Adds up the prices of basket portions. calculatePrice multiplies unit price by quantity for the
 * dividable portions and adds the set amounts of the fixed ones, while totalValue sums only the
 * stored amounts.
 */
package unnamed;

import java.util.List;

// Prices basket portions for the price split (DiscountSplitter).
public class PriceCalc {

    /**
     * The price of the portions plus the set amounts of the fixed ones: with split items each piece is
     * unit price x quantity rounded to the grosz on its own (roundEach), so the way a line is split
     * changes the total; a shared rule rounds the sum once. target is the price sought by the caller.
     */
    public static Amount calculatePrice(List<PricedPortion> portions, List<PricedPortion> fixed, Amount target,
            PricingMode mode, boolean roundEach, boolean sharedRule) {
        Amount total = AmountFactory.ZERO;
        // Per-piece scaling needs all three conditions: the split-items mode, roundEach set, and
        // no shared rule. Otherwise each product is added unscaled and only the final sum is
        // scaled.
        boolean perPiece = mode == PricingMode.VDPR_STANDARD_WITH_SPLIT_ITEMS && roundEach && !sharedRule;
        for (PricedPortion p : portions) {
            Amount value = p.unitPrice.multiply(p.quantity);
            total = total.add(perPiece ? value.setScale(2) : value);
        }
        // Fixed portions add their stored amount as it is, never unit price times quantity, and
        // they are never scaled piece by piece.
        for (PricedPortion p : fixed) {
            total = total.add(p.amount);
        }
        return total.setScale(2);
    }

    // The stored values of the portions added up.
    public static Amount totalValue(List<PricedPortion> portions) {
        Amount total = AmountFactory.ZERO;
        for (PricedPortion p : portions) {
            total = total.add(p.amount);
        }
        return total;
    }
}
