/*
 * Saves one document and syncs the stock through the controller's saveDocumentAndSync. It passes a
 * Callback that forwards each progress report to the optional listener. An interrupt is only noted
 * afterwards.
 */
package unnamed;

// Accepts an inventory: saves the document and syncs the warehouse stock.
class AcceptInventoryTask extends MarketDbTask<DataRecord> {
    private final DataRecord record;
    private final ProgressListener listener;
    DataAccessException interrupted;

    AcceptInventoryTask(MarketPremiumDbController owner, DataRecord record, Callback callback, ProgressListener listener) {
        super(owner, callback);
        this.record = record;
        this.listener = listener;
    }

    @Override
    DataRecord call() throws ServiceException {
        DataRecord value = owner.saveDocumentAndSync(record, progress());
        // An interrupt neither stops the work nor throws. It leaves a DataAccessException in the
        // interrupted field, and the value is still returned.
        if (Thread.currentThread().isInterrupted()) {
            interrupted = new DataAccessException("Przerwano operację");
        }
        return value;
    }

    // The controller's progress reports passed on to the listener.
    private Callback progress() {
        return new Callback() {
            @Override
            public void setProgress(Object kind, Object value, String text) {
                // A null listener is allowed; progress reports are then dropped.
                if (listener != null) {
                    listener.onProgress(kind, value, text);
                }
            }
        };
    }
}
