/*
 * Keeps the product reference. call has the owner's storage delete the product with that id, then
 * returns null.
 */
package unnamed;

// Deletes one product (ProductManager.deleteProduct).
class DeleteProductTask extends ProductManagerTask<Void> {
    private final ProductRef2 product;

    DeleteProductTask(ProductManager owner, ProductRef2 product, Callback done) {
        super(owner, done);
        this.product = product;
    }

    @Override
    Void call() throws Exception {
        owner.storage.productDeleteById(product);
        return null;
    }
}
