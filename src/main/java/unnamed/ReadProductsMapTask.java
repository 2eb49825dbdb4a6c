/*
 * Calls readReceiptProductForDocumentById on the owner's storage with the product array and
 * returns its map, keyed by integer id. The array is held by reference, not copied.
 */
package unnamed;

import java.util.HashMap;

// Reads the records of the given products by numeric id (ProductManager.getProductRecordsById).
class ReadProductsMapTask extends ProductManagerTask<HashMap<Integer, DataRecord>> {
    private final ProductRef2[] products;

    ReadProductsMapTask(ProductManager owner, ProductRef2[] products, Callback done) {
        super(owner, done);
        this.products = products;
    }

    @Override
    HashMap<Integer, DataRecord> call() throws Exception {
        return owner.storage.readReceiptProductForDocumentById(products);
    }
}
