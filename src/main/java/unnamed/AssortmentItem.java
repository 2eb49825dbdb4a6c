package unnamed;

// An assortment (product group) of the back office (ProductGroup row).
public class AssortmentItem {

    private final DataMap record;

    public AssortmentItem(DataRecord record) {
        this.record = RecordUtils.toMap(record);
    }

    public ProductRef2 getId() {
        return record.hasValue("GroupId") ? record.getRef("GroupId") : null;
    }

    public void setId(ProductRef2 id) {
        record.put("GroupId", id);
    }

    public DataRecord getRecord() {
        return record;
    }
}
