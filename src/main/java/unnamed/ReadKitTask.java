package unnamed;

// Reads the kit description of one product (ProductManager.getKitDescription). Runs on its own thread and always signals done.
class ReadKitTask implements Runnable {
    final ProductManager owner;
    private final ProductRef2 product;
    private final Callback done;
    String result;
    DatabaseException error;

    ReadKitTask(ProductManager owner, ProductRef2 product, Callback done) {
        this.owner = owner;
        this.product = product;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            result = owner.storage.productKompletyRead(product);
        } catch (DatabaseException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
