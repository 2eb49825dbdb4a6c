package unnamed;

import java.util.HashSet;

// Reads the products whose labels are not printed yet (ProductManager.readProductsNotPrinted). Runs on its own thread and always signals done.
class ReadProductsNotPrintedTask implements Runnable {
    final ProductManager owner;
    private final Callback done;
    HashSet<ProductRef2> result;
    DatabaseException error;

    ReadProductsNotPrintedTask(ProductManager owner, Callback done) {
        this.owner = owner;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            result = owner.storage.loadBlockedProducts();
        } catch (DatabaseException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
