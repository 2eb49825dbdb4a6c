/*
 * Runs the controller's loadDocumentForShift for one document inside a MarketDbTask and records in
 * the interrupted field whether the thread was interrupted meanwhile.
 */
package unnamed;

// Accepts a document: calculates it for its shift.
class AcceptDocumentTask extends MarketDbTask<DataRecord> {
    private final DataRecord document;
    InterruptedOperationException interrupted;

    AcceptDocumentTask(MarketPremiumDbController owner, DataRecord document, Callback callback) {
        super(owner, callback);
        this.document = document;
    }

    @Override
    DataRecord call() throws ServiceException {
        DataRecord value = owner.loadDocumentForShift(document);
        // The loaded value is still returned when the thread was interrupted, so callers must
        // check the field to notice.
        if (Thread.currentThread().isInterrupted()) {
            interrupted = new InterruptedOperationException("Przerwano operację");
        }
        return value;
    }
}
