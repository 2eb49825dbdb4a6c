package unnamed;

// Reads the records of the given products (ProductManager.getProductRecords). Runs on its own thread and always signals done.
class ReadProductsTask implements Runnable {
    final ProductManager owner;
    private final ProductRef2[] products;
    private final Callback done;
    DataRecord[] result;
    DatabaseException error;

    ReadProductsTask(ProductManager owner, ProductRef2[] products, Callback done) {
        this.owner = owner;
        this.products = products;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            result = owner.storage.getProductDetails(products);
        } catch (DatabaseException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
