package unnamed;

// Reads the stock of one product (ProductManager.getStock). Runs on its own thread and always signals done.
class ReadStateTask implements Runnable {
    final ProductManager owner;
    private final ProductRef2 product;
    private final Callback done;
    Amount result;
    DatabaseException error;

    ReadStateTask(ProductManager owner, ProductRef2 product, Callback done) {
        this.owner = owner;
        this.product = product;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            result = owner.storage.getAvailability(product);
        } catch (DatabaseException e) {
            error = e;
        } catch (ConfigException e) {
            error = new DatabaseException(e.getMessage(), e);
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
