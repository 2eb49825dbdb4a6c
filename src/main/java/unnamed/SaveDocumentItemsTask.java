/*
 * Market database task that passes a document, its external items and the callback to the owner's
 * saveDocumentItems, and returns the saved record.
 */
package unnamed;

import java.util.ArrayList;

// Saves a document with its lines and lot batches in one transaction.
class SaveDocumentItemsTask extends MarketDbTask<DataRecord> {
    private final DataRecord document;
    private final ArrayList<ExternalItem> items;
    InterruptedOperationException interrupted;

    SaveDocumentItemsTask(MarketPremiumDbController owner, DataRecord document, ArrayList<ExternalItem> items, Callback callback) {
        super(owner, callback);
        this.document = document;
        this.items = items;
    }

    @Override
    DataRecord call() throws ServiceException {
        // The items are copied into a new list typed as ReceiptEntry, so the owner never receives
        // the task's own list.
        DataRecord value = owner.saveDocumentItems(document, new ArrayList<ReceiptEntry>(items), callback);
        // isInterrupted leaves the flag set. When the flag is set, the interruption is recorded in
        // interrupted and the value is still returned.
        if (Thread.currentThread().isInterrupted()) {
            interrupted = new InterruptedOperationException("Przerwano operację");
        }
        return value;
    }
}
