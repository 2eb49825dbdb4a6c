/*
 * Market database task that hands one document record to the owner's saveDocumentAndNotify and
 * returns the record it gives back.
 */
package unnamed;

// Saves a document to the local database and notifies the listeners.
class SaveDocumentToLocalTask extends MarketDbTask<DataRecord> {
    private final DataRecord record;

    SaveDocumentToLocalTask(MarketPremiumDbController owner, DataRecord record, Callback callback) {
        super(owner, callback);
        this.record = record;
    }

    @Override
    DataRecord call() throws ServiceException {
        return owner.saveDocumentAndNotify(record);
    }
}
