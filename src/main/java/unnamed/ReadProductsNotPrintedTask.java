/*
 * Needs no input: call returns the set from loadBlockedProducts on the owner's storage. Lookups in
 * it rely on ProductRef2's equals and hashCode.
 */
package unnamed;

import java.util.HashSet;

// Reads the products whose labels are not printed yet (ProductManager.readProductsNotPrinted).
class ReadProductsNotPrintedTask extends ProductManagerTask<HashSet<ProductRef2>> {

    ReadProductsNotPrintedTask(ProductManager owner, Callback done) {
        super(owner, done);
    }

    @Override
    HashSet<ProductRef2> call() throws Exception {
        return owner.storage.loadBlockedProducts();
    }
}
