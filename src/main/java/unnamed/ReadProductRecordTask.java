package unnamed;

// Reads the record of one product with its stock (ProductManager.getProductRecord). Runs on its own thread and always signals done.
class ReadProductRecordTask implements Runnable {
    final ProductManager owner;
    private final ProductRef2 product;
    private final Callback done;
    DataRecord result;
    DatabaseException error;
    DataAccessException error2;

    ReadProductRecordTask(ProductManager owner, ProductRef2 product, Callback done) {
        this.owner = owner;
        this.product = product;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            result = owner.storage.readRecord(product);
        } catch (DatabaseException e) {
            error = e;
        } catch (DataAccessException e) {
            error2 = e;
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
