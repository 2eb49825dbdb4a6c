/*
 * Maps one record to a new ProductSummary and uses an empty string for a missing Name or Barcode,
 * so those getters return text instead of null.
 */
package unnamed;

// Builds product summaries from product records (ProductId, Name, Barcode).
public final class ProductSummaries {

    private ProductSummaries() {
    }

    public static ProductSummary fromRecord(DataRecord record) {
        ProductSummary summary = new ProductSummary();
        summary.setId(record.getRef("ProductId"));
        summary.setName(record.hasValue("Name") ? record.getString("Name") : "");
        summary.setBarcode(record.hasValue("Barcode") ? record.getString("Barcode") : "");
        return summary;
    }
}
