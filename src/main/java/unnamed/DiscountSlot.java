/*
 * Immutable value set once in the constructor: the line position, the discount kind and its value;
 * nothing is checked, so a null kind or value is held and returned as given.
 */
package unnamed;

/**
 * A discount given by a loyalty rule on one receipt line: the line position, its kind and value.
 */
public class DiscountSlot {

    private final int position;
    private final DiscountType2 type;
    private final Amount value;

    public DiscountSlot(int position, DiscountType2 type, Amount value) {
        this.position = position;
        this.type = type;
        this.value = value;
    }

    public int getPosition() {
        return position;
    }

    public DiscountType2 getType() {
        return type;
    }

    public Amount getValue() {
        return value;
    }
}
