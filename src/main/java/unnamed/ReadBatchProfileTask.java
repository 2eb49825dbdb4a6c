package unnamed;

// Reads one batch control profile (ProductManager.getBatchProfile). Runs on its own thread and always signals done.
class ReadBatchProfileTask implements Runnable {
    final ProductManager owner;
    private final int id;
    private final Callback done;
    DataRecord result;
    DatabaseException error;
    DataAccessException error2;

    ReadBatchProfileTask(ProductManager owner, int id, Callback done) {
        this.owner = owner;
        this.id = id;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            result = owner.storage.readRecordById(id);
        } catch (DatabaseException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            done.complete();
        }
    }
}
