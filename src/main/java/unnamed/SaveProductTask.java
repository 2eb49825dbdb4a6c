/*
 * Product manager task that writes one product record through the owner's storage and returns what
 * productWrite gives back; failures propagate out of call.
 */
package unnamed;

// Writes one product record; result is the record the engine returned (ProductManager.saveProduct).
class SaveProductTask extends ProductManagerTask<DataRecord> {
    private final DataRecord record;

    SaveProductTask(ProductManager owner, DataRecord record, Callback done) {
        super(owner, done);
        this.record = record;
    }

    @Override
    DataRecord call() throws Exception {
        return owner.storage.productWrite(record);
    }
}
