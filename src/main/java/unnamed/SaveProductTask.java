package unnamed;

// Writes one product record; result is the record the engine returned (ProductManager.saveProduct). Runs on its own thread and always signals done.
class SaveProductTask implements Runnable {
    final ProductManager owner;
    private final DataRecord record;
    private final Callback done;
    DataRecord result;
    DatabaseException error;
    DataAccessException error2;

    SaveProductTask(ProductManager owner, DataRecord record, Callback done) {
        this.owner = owner;
        this.record = record;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            result = owner.storage.productWrite(record);
        } catch (DatabaseException e) {
            error = e;
        } catch (DataAccessException e) {
            error2 = e;
        } catch (ConfigException e) {
            error = new DatabaseException(e.getMessage(), e);
        } catch (ReadException e) {
            error = new DatabaseException(e.getMessage(), e);
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
