/*
 * Returns the record that readRecord on the owner's storage gives for one product reference,
 * unchanged; the array-based tasks call getProductDetails instead.
 */
package unnamed;

// Reads the record of one product with its stock (ProductManager.getProductRecord).
class ReadProductRecordTask extends ProductManagerTask<DataRecord> {
    private final ProductRef2 product;

    ReadProductRecordTask(ProductManager owner, ProductRef2 product, Callback done) {
        super(owner, done);
        this.product = product;
    }

    @Override
    DataRecord call() throws Exception {
        return owner.storage.readRecord(product);
    }
}
