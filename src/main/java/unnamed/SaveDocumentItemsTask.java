package unnamed;

import java.util.ArrayList;

// Saves a document with its lines and lot batches in one transaction. Runs on its own thread and always signals the callback.
class SaveDocumentItemsTask implements Runnable {
    final MarketPremiumDbController owner;
    private final DataRecord document;
    private final ArrayList<ExternalItem> items;
    private final Callback callback;
    DataRecord result;
    ServiceException error;
    InterruptedOperationException interrupted;

    SaveDocumentItemsTask(MarketPremiumDbController owner, DataRecord document, ArrayList<ExternalItem> items, Callback callback) {
        this.owner = owner;
        this.document = document;
        this.items = items;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.saveDocumentItems(document, new ArrayList<ReceiptEntry>(items), callback);
            if (Thread.currentThread().isInterrupted()) {
                interrupted = new InterruptedOperationException("Przerwano operację");
            }
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
