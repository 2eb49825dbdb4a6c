package unnamed;

import java.util.HashMap;

// Reads the records of the given products by numeric id (ProductManager.getProductRecordsById). Runs on its own thread and always signals done.
class ReadProductsMapTask implements Runnable {
    final ProductManager owner;
    private final ProductRef2[] products;
    private final Callback done;
    HashMap<Integer, DataRecord> result;
    DatabaseException error;

    ReadProductsMapTask(ProductManager owner, ProductRef2[] products, Callback done) {
        this.owner = owner;
        this.products = products;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            result = owner.storage.readReceiptProductForDocumentById(products);
        } catch (DatabaseException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
