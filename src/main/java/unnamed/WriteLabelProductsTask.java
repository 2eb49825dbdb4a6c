package unnamed;

import java.util.HashSet;

// Writes the products whose labels are to be printed (ProductManager.writeLabelProducts). Runs on its own thread and always signals done.
class WriteLabelProductsTask implements Runnable {
    final ProductManager owner;
    private final HashSet<ProductRef2> products;
    private final Callback done;
    DatabaseException error;

    WriteLabelProductsTask(ProductManager owner, HashSet<ProductRef2> products, Callback done) {
        this.owner = owner;
        this.products = products;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            owner.storage.saveBlockedProducts(products);
        } catch (DatabaseException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
