/*
 * Builds a new UnitOfMeasure from the given record on every call, with no caching or lookup.
 */
package unnamed;

// Builds units of measure from UnitName records.
public final class UnitFactory {

    private UnitFactory() {
    }

    public static UnitOfMeasure create(DataRecord record) {
        return new UnitOfMeasure(record);
    }
}
