/*
 * A non-instantiable factory; create returns an anonymous Discount that captures the given kind
 * and amount and returns them unchanged, with no null check.
 */
package unnamed;

// Makes Discount values.
public final class Discounts {

    private Discounts() {
    }

    public static Discount create(final DiscountType2 type, final Amount amount) {
        return new Discount() {
            @Override
            public DiscountType2 getType() {
                return type;
            }

            @Override
            public Amount getAmount() {
                return amount;
            }
        };
    }
}
