package unnamed;

import java.util.ArrayList;

// Reads the given products with their flags (ProductManager.findProductsWithFlags). Runs on its own thread and always signals done.
class ReadProductsWithFlagsTask implements Runnable {
    final ProductManager owner;
    private final ProductRef2[] products;
    private final Callback done;
    private final boolean isTurnover;
    private final boolean isAmountChanged;
    ArrayList<DataRecord> result;
    DatabaseException error;
    DataAccessException error2;

    ReadProductsWithFlagsTask(ProductManager owner, ProductRef2[] products, Callback done, boolean isTurnover, boolean isAmountChanged) {
        this.owner = owner;
        this.products = products;
        this.done = done;
        this.isTurnover = isTurnover;
        this.isAmountChanged = isAmountChanged;
    }

    @Override
    public void run() {
        try {
            result = owner.storage.readProductsWithFlags(products, isTurnover, isAmountChanged);
        } catch (DatabaseException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
