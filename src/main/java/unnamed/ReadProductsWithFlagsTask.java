/*
 * Reads records for several products through readProductsWithFlags on the owner's storage and
 * returns them as a list.
 */
package unnamed;

import java.util.ArrayList;

// Reads the given products with their flags (ProductManager.findProductsWithFlags).
class ReadProductsWithFlagsTask extends ProductManagerTask<ArrayList<DataRecord>> {
    private final ProductRef2[] products;
    private final boolean isTurnover;
    private final boolean isAmountChanged;

    ReadProductsWithFlagsTask(ProductManager owner, ProductRef2[] products, Callback done, boolean isTurnover, boolean isAmountChanged) {
        super(owner, done);
        this.products = products;
        this.isTurnover = isTurnover;
        this.isAmountChanged = isAmountChanged;
    }

    @Override
    ArrayList<DataRecord> call() throws Exception {
        // The two booleans are forwarded as given; this task does not interpret them, so their
        // meaning belongs to readProductsWithFlags. The constructor takes them after the callback.
        return owner.storage.readProductsWithFlags(products, isTurnover, isAmountChanged);
    }
}
