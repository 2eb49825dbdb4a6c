/*
 * Returns the Amount that getAvailability on the owner's storage gives for one product reference,
 * with no conversion or checking here.
 */
package unnamed;

// Reads the stock of one product (ProductManager.getStock).
class ReadStateTask extends ProductManagerTask<Amount> {
    private final ProductRef2 product;

    ReadStateTask(ProductManager owner, ProductRef2 product, Callback done) {
        super(owner, done);
        this.product = product;
    }

    @Override
    Amount call() throws Exception {
        return owner.storage.getAvailability(product);
    }
}
