package unnamed;

// Reads the products with one serial number (ProductManager.findProductsBySerial). Runs on its own thread and always signals done.
class FindProductsBySerialTask implements Runnable {
    final ProductManager owner;
    private final String serialNo;
    private final Callback done;
    DataRecord[] result;
    DatabaseException error;
    DataAccessException error2;

    FindProductsBySerialTask(ProductManager owner, String serialNo, Callback done) {
        this.owner = owner;
        this.serialNo = serialNo;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            result = owner.storage.readProductIdBySerialNumber(serialNo);
        } catch (DatabaseException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
