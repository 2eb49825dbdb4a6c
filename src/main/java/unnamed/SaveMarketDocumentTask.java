/*
 * Market database task that saves a document header through the owner's saveDocumentWithPayment,
 * passing the callback along, and returns the saved record.
 */
package unnamed;

// Saves a document header with its payment (MiniMarketDatabase.saveDocument).
class SaveMarketDocumentTask extends MarketDbTask<DataRecord> {
    private final DataRecord doc;
    InterruptedOperationException interrupted;

    SaveMarketDocumentTask(MarketPremiumDbController owner, DataRecord doc, Callback callback) {
        super(owner, callback);
        this.doc = doc;
    }

    @Override
    DataRecord call() throws ServiceException {
        DataRecord value = owner.saveDocumentWithPayment(doc, callback);
        // Checked after the save returns. An interrupted thread still yields the saved value; the
        // interruption is kept in interrupted and the flag stays set.
        if (Thread.currentThread().isInterrupted()) {
            interrupted = new InterruptedOperationException("Przerwano operację");
        }
        return value;
    }
}
