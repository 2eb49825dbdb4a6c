/*
 * When the task runs, it hands the captured product set to the owner's storage through
 * saveBlockedProducts. call returns null, so completion is the task's only result.
 */
package unnamed;

import java.util.HashSet;

// Writes the products whose labels are to be printed (ProductManager.writeLabelProducts).
class WriteLabelProductsTask extends ProductManagerTask<Void> {
    private final HashSet<ProductRef2> products;

    WriteLabelProductsTask(ProductManager owner, HashSet<ProductRef2> products, Callback done) {
        super(owner, done);
        this.products = products;
    }

    @Override
    Void call() throws Exception {
        owner.storage.saveBlockedProducts(products);
        return null;
    }
}
