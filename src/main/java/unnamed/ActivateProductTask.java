/*
 * Passes one product reference and the flag to the owner's storage.setActivateProduct inside a
 * ProductManagerTask; the Void result is always null.
 */
package unnamed;

// Sets the active flag of one product (ProductManager.activateProduct).
class ActivateProductTask extends ProductManagerTask<Void> {
    private final ProductRef2 product;
    private final boolean active;

    ActivateProductTask(ProductManager owner, ProductRef2 product, boolean active, Callback done) {
        super(owner, done);
        this.product = product;
        this.active = active;
    }

    @Override
    Void call() throws Exception {
        owner.storage.setActivateProduct(product, active);
        return null;
    }
}
