/*
 * Keeps the two bounds and the match flag given at construction and passes them to the storage's
 * range search in call; the last storage argument is always false here.
 */
package unnamed;

// Finds the products with codes in the given range (ProductManager.findProductsInRange).
class FindProductsInRangeTask extends ProductManagerTask<ProductRef2[]> {
    private final String codeFrom;
    private final String codeTo;
    private final boolean exactMatch;

    FindProductsInRangeTask(ProductManager owner, String codeFrom, String codeTo, boolean exactMatch, Callback done) {
        super(owner, done);
        this.codeFrom = codeFrom;
        this.codeTo = codeTo;
        this.exactMatch = exactMatch;
    }

    @Override
    ProductRef2[] call() throws Exception {
        return owner.storage.findProductsByRange(codeFrom, codeTo, exactMatch, false);
    }
}
