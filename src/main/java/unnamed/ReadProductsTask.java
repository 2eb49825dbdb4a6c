/*
 * Passes the product array to getProductDetails on the owner's storage and returns the resulting
 * records; ReadSingleProductTask makes the same call and keeps only the first.
 */
package unnamed;

// Reads the records of the given products (ProductManager.getProductRecords).
class ReadProductsTask extends ProductManagerTask<DataRecord[]> {
    private final ProductRef2[] products;

    ReadProductsTask(ProductManager owner, ProductRef2[] products, Callback done) {
        super(owner, done);
        this.products = products;
    }

    @Override
    DataRecord[] call() throws Exception {
        return owner.storage.getProductDetails(products);
    }
}
