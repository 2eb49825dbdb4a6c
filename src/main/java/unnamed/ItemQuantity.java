/*
 * Immutable pair of an Amount and the UnitOfMeasure it is counted in. Both are set once in the
 * constructor and only read afterwards.
 */
package unnamed;

// A quantity on a line and the unit it is counted in.
public class ItemQuantity {

    private final Amount value;
    private final UnitOfMeasure unit;

    public ItemQuantity(Amount value, UnitOfMeasure unit) {
        this.value = value;
        this.unit = unit;
    }

    public Amount getValue() {
        return value;
    }

    public UnitOfMeasure getUnit() {
        return unit;
    }
}
