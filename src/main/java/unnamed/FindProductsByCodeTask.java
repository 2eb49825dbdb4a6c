/*
 * Looks up products by code through the owner's storage; the second storage argument is always
 * false here.
 */
package unnamed;

// Finds the products with the given code (ProductManager.getProductsByCode).
class FindProductsByCodeTask extends ProductManagerTask<ProductRef2[]> {
    private final String code;

    FindProductsByCodeTask(ProductManager owner, String code, Callback done) {
        super(owner, done);
        this.code = code;
    }

    @Override
    ProductRef2[] call() throws Exception {
        return owner.storage.findProducts(code, false);
    }
}
