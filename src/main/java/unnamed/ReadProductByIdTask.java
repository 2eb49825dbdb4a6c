/*
 * Hands one product reference to the owner's buildProductItem and returns what it builds; the
 * by-code task uses the same building step.
 */
package unnamed;

// Builds the view item of one product (ProductManager.getProduct).
class ReadProductByIdTask extends ProductManagerTask<ProductItem> {
    private final ProductRef2 product;

    ReadProductByIdTask(ProductManager owner, ProductRef2 product, Callback done) {
        super(owner, done);
        this.product = product;
    }

    @Override
    ProductItem call() throws Exception {
        return owner.buildProductItem(product);
    }
}
