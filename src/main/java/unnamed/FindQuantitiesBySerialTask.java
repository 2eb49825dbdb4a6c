package unnamed;

import java.util.HashMap;

// Reads the quantities of the given serial numbers (ProductManager.findStockBySerials). Runs on its own thread and always signals done.
class FindQuantitiesBySerialTask implements Runnable {
    final ProductManager owner;
    private final String[] serialNos;
    private final Callback done;
    HashMap<String, Amount> result;
    DatabaseException error;
    DataAccessException error2;

    FindQuantitiesBySerialTask(ProductManager owner, String[] serialNos, Callback done) {
        this.owner = owner;
        this.serialNos = serialNos;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            result = owner.storage.readProductIdsBySerialNumbers(serialNos);
        } catch (DatabaseException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
