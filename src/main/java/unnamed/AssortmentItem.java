/*
 * Converts the record to a DataMap that holds the id under ProductGroupId. getId returns null when
 * that field has no value, and setId writes into the same map that getRecord returns.
 */
package unnamed;

// An assortment (product group) of the back office (ProductGroup row).
public class AssortmentItem {

    private final DataMap record;

    public AssortmentItem(DataRecord record) {
        this.record = RecordUtils.toMap(record);
    }

    public ProductRef2 getId() {
        return record.hasValue("ProductGroupId") ? record.getRef("ProductGroupId") : null;
    }

    public void setId(ProductRef2 id) {
        record.put("ProductGroupId", id);
    }

    public DataRecord getRecord() {
        return record;
    }
}
