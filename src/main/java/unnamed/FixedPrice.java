/*
 * A PriceInfo that always returns the one amount given at construction.
 */
package unnamed;

// One fixed price given with an imported line.
public class FixedPrice implements PriceInfo {

    private final Amount price;

    public FixedPrice(Amount price) {
        this.price = price;
    }

    public Amount getAmount() {
        return price;
    }
}
