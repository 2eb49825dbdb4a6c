package unnamed;

// Reads the record of the first of the given products (ProductManager.getProductRecordSafe). Runs on its own thread and always signals done.
class ReadSingleProductTask implements Runnable {
    final ProductManager owner;
    private final ProductRef2[] products;
    private final Callback done;
    DataRecord result;
    DatabaseException error;

    ReadSingleProductTask(ProductManager owner, ProductRef2[] products, Callback done) {
        this.owner = owner;
        this.products = products;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            DataRecord[] records = owner.storage.getProductDetails(products);
            result = records.length > 0 ? records[0] : null;
        } catch (DatabaseException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
