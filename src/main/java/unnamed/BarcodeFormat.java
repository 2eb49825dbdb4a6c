/*
 * Converts the record to a DataMap that holds the id under BarcodeFormatId. getId returns null
 * when that field has no value, and setId edits the map that getRecord returns.
 */
package unnamed;

// A barcode format (weight and price barcodes).
public class BarcodeFormat {

    private final DataMap record;

    public BarcodeFormat(DataRecord record) {
        this.record = RecordUtils.toMap(record);
    }

    public ProductRef2 getId() {
        return record.hasValue("BarcodeFormatId") ? record.getRef("BarcodeFormatId") : null;
    }

    public void setId(ProductRef2 id) {
        record.put("BarcodeFormatId", id);
    }

    public DataRecord getRecord() {
        return record;
    }
}
