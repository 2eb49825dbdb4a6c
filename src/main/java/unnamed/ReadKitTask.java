/*
 * Delegates to productKompletyRead on the owner's storage for one product and returns its string
 * unchanged.
 */
package unnamed;

// Reads the kit description of one product (ProductManager.getKitDescription).
class ReadKitTask extends ProductManagerTask<String> {
    private final ProductRef2 product;

    ReadKitTask(ProductManager owner, ProductRef2 product, Callback done) {
        super(owner, done);
        this.product = product;
    }

    @Override
    String call() throws Exception {
        return owner.storage.productKompletyRead(product);
    }
}
