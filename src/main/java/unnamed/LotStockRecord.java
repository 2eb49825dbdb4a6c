/*
 * Immutable wrapper that keeps one DataRecord as it was given.
 */
package unnamed;

// One lot (batch) stock row of a product, as the lot query returned it.
public class LotStockRecord {

    private final DataRecord record;

    public LotStockRecord(DataRecord record) {
        this.record = record;
    }
}
