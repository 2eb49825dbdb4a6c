package unnamed;

// Finds the products with codes in the given range (ProductManager.findProductsInRange). Runs on its own thread and always signals done.
class FindProductsInRangeTask implements Runnable {
    final ProductManager owner;
    private final String codeFrom;
    private final String codeTo;
    private final boolean exactMatch;
    private final Callback done;
    ProductRef2[] result;
    DatabaseException error;
    DataAccessException error2;

    FindProductsInRangeTask(ProductManager owner, String codeFrom, String codeTo, boolean exactMatch, Callback done) {
        this.owner = owner;
        this.codeFrom = codeFrom;
        this.codeTo = codeTo;
        this.exactMatch = exactMatch;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            result = owner.storage.findProductsByRange(codeFrom, codeTo, exactMatch, false);
        } catch (DatabaseException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
