/*
 * Reads records for the given products and keeps only the first.
 */
package unnamed;

// Reads the record of the first of the given products (ProductManager.getProductRecordSafe).
class ReadSingleProductTask extends ProductManagerTask<DataRecord> {
    private final ProductRef2[] products;

    ReadSingleProductTask(ProductManager owner, ProductRef2[] products, Callback done) {
        super(owner, done);
        this.products = products;
    }

    @Override
    DataRecord call() throws Exception {
        DataRecord[] records = owner.storage.getProductDetails(products);
        // An empty array yields null rather than an exception; for example, two references giving
        // two records return the first.
        return records.length > 0 ? records[0] : null;
    }
}
