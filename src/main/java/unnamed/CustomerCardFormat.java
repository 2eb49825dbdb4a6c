/*
 * Keeps a DataMap copy of the row, made by RecordUtils.toMap, so the id can be written back after
 * a save.
 */
package unnamed;

// A customer card number format (CustomerCardFormat row).
public class CustomerCardFormat {

    private final DataMap record;

    public CustomerCardFormat(DataRecord record) {
        this.record = RecordUtils.toMap(record);
    }

    public ProductRef2 getId() {
        // Null until the row has an id.
        return record.hasValue("CustomerCardFormatId") ? record.getRef("CustomerCardFormatId") : null;
    }

    public void setId(ProductRef2 id) {
        record.put("CustomerCardFormatId", id);
    }

    // Takes the id of the record the database returned after a save.
    public void setId(DataRecord saved) {
        // The saved record must carry CustomerCardFormatId.
        setId(saved.getRef("CustomerCardFormatId"));
    }

    public DataRecord getRecord() {
        return record;
    }
}
