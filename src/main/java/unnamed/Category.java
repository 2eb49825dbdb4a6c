/*
 * Wraps a Category row as a DataMap built by RecordUtils.toMap. getId gives null when CategoryId
 * is missing, and setId writes into that map.
 */
package unnamed;

// A product category (Category row).
public class Category {

    private final DataMap record;

    public Category(DataRecord record) {
        this.record = RecordUtils.toMap(record);
    }

    public ProductRef2 getId() {
        return record.hasValue("CategoryId") ? record.getRef("CategoryId") : null;
    }

    public void setId(ProductRef2 id) {
        record.put("CategoryId", id);
    }

    public DataRecord getRecord() {
        return record;
    }
}
