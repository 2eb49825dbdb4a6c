/*
 * A mutable record of one basket line: its index, group key, quantity, base and alternative price
 * and value, and four split flags, with a field-by-field copy.
 */
package unnamed;

// A basket line as a promotion rule prices it, with the split flags set by DiscountSplitter.
public class RuleLine {

    public int index;
    public Object groupKey;
    public Amount quantity;
    public Amount basePrice;
    public Amount baseValue;
    public Amount altPrice;
    public Amount altValue;
    public boolean changed;
    public boolean added;
    public boolean splitSource;
    public boolean remainder;

    /**
     * Copies every field into a new line; the Amount and groupKey references are shared, so only
     * the index and the flags are independent of the original.
     */
    public RuleLine copy() {
        RuleLine line = new RuleLine();
        line.index = index;
        line.groupKey = groupKey;
        line.quantity = quantity;
        line.basePrice = basePrice;
        line.baseValue = baseValue;
        line.altPrice = altPrice;
        line.altValue = altValue;
        line.changed = changed;
        line.added = added;
        line.splitSource = splitSource;
        line.remainder = remainder;
        return line;
    }
}
