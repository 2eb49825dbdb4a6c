/*
 * Wraps one batch lookup for the product manager: call reads, through the owner's storage, the
 * lots of the given products and returns them keyed by string.
 */
package unnamed;

import java.util.HashMap;

// Reads the batches (lots) of the given products (ProductManager.findBatches).
class FindBatchesTask extends ProductManagerTask<HashMap<String, RecordList>> {
    private final ProductRef2[] products;

    FindBatchesTask(ProductManager owner, ProductRef2[] products, Callback done) {
        super(owner, done);
        this.products = products;
    }

    @Override
    HashMap<String, RecordList> call() throws Exception {
        return owner.storage.readLotsByContractors(products);
    }
}
