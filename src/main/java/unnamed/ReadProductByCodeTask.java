/*
 * Looks up products by code through the owner's storage and turns the first match into a view
 * item.
 */
package unnamed;

// Builds the view item of the first product with the given code (ProductManager.getProductByCode).
class ReadProductByCodeTask extends ProductManagerTask<ProductItem> {
    private final String code;

    ReadProductByCodeTask(ProductManager owner, String code, Callback done) {
        super(owner, done);
        this.code = code;
    }

    @Override
    ProductItem call() throws Exception {
        ProductRef2[] refs = owner.storage.findProducts(code, false);
        // No match is not thrown: error2 is set with the code in its message and null is returned,
        // so callers check error2 as well; extra matches are ignored.
        if (refs == null || refs.length == 0) {
            error2 = new DataAccessException("Nie ma towaru o kodzie: " + code);
            return null;
        }
        return owner.buildProductItem(refs[0]);
    }
}
