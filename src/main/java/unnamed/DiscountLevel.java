/*
 * Holds a level row, turned into a DataMap by RecordUtils.toMap at construction, and reads and
 * writes the level id through its LevelNumber field.
 */
package unnamed;

// A customer discount level (DiscountLevel row).
public class DiscountLevel {

    private final DataMap record;

    public DiscountLevel(DataRecord record) {
        this.record = RecordUtils.toMap(record);
    }

    public ProductRef2 getId() {
        // A level whose LevelNumber has no value yields null instead of an id.
        return record.hasValue("LevelNumber") ? record.getRef("LevelNumber") : null;
    }

    public void setId(ProductRef2 id) {
        record.put("LevelNumber", id);
    }

    public DataRecord getRecord() {
        return record;
    }
}
