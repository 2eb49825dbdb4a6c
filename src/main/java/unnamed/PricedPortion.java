/*
 * Mutable record of one priced part of a basket line. All fields are public and can be reassigned
 * after construction.
 */
package unnamed;

// One priced part of a basket line for the price split (DiscountSplitter): quantity at unitPrice worth amount.
public class PricedPortion {

    public Amount quantity;
    public Amount unitPrice;
    public Amount amount;
    public Amount basePrice;
    public Amount altPrice;
    public int lineIndex;
    public Object groupKey;

    public PricedPortion(Amount quantity, Amount unitPrice, Amount amount, Amount basePrice, Amount altPrice,
            int lineIndex, Object groupKey) {
        this.quantity = quantity;
        this.unitPrice = unitPrice;
        this.amount = amount;
        this.basePrice = basePrice;
        this.altPrice = altPrice;
        this.lineIndex = lineIndex;
        this.groupKey = groupKey;
    }

    // A fixed portion carries a set amount that is not quantity x unit price, so it cannot be divided.
    public boolean isFixed() {
        // Example: quantity 3 at unit price 2.00 with amount 6.00 compares equal, so the portion
        // is not fixed; with amount 5.00 it is fixed.
        return amount.compareTo(unitPrice.multiply(quantity)) != 0;
    }

    /**
     * Shallow copy: the new portion shares the same Amount and groupKey objects. Only reassigning
     * a field on one portion leaves the other untouched.
     */
    public PricedPortion copy() {
        return new PricedPortion(quantity, unitPrice, amount, basePrice, altPrice, lineIndex, groupKey);
    }
}
