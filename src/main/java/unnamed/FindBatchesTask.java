package unnamed;

import java.util.HashMap;

// Reads the batches (lots) of the given products (ProductManager.findBatches). Runs on its own thread and always signals done.
class FindBatchesTask implements Runnable {
    final ProductManager owner;
    private final ProductRef2[] products;
    private final Callback done;
    HashMap<String, RecordList> result;
    DatabaseException error;
    DataAccessException error2;

    FindBatchesTask(ProductManager owner, ProductRef2[] products, Callback done) {
        this.owner = owner;
        this.products = products;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            result = owner.storage.readLotsByContractors(products);
        } catch (DatabaseException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
