/*
 * Reads the record by its int id through the owner's storage; any failure is stored by
 * ProductManagerTask.run.
 */
package unnamed;

// Reads one batch control profile (ProductManager.getBatchProfile).
class ReadBatchProfileTask extends ProductManagerTask<DataRecord> {
    private final int id;

    ReadBatchProfileTask(ProductManager owner, int id, Callback done) {
        super(owner, done);
        this.id = id;
    }

    @Override
    DataRecord call() throws Exception {
        return owner.storage.readRecordById(id);
    }
}
