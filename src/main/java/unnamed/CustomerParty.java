/*
 * Keeps an editable DataMap copy of the row, so CustomerId can be set after creation. getId gives
 * null while the id is missing.
 */
package unnamed;

// A customer of the back office (Customer row).
public class CustomerParty {

    private final DataMap record;

    public CustomerParty(DataRecord record) {
        this.record = RecordUtils.toMap(record);
    }

    public ProductRef2 getId() {
        return record.hasValue("CustomerId") ? record.getRef("CustomerId") : null;
    }

    public void setId(ProductRef2 id) {
        record.put("CustomerId", id);
    }

    public DataRecord getRecord() {
        return record;
    }
}
