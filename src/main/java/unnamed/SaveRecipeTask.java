package unnamed;

import java.util.ArrayList;

// Single-use worker of ReceiptDbProxy.saveRecipeForReceipt; it runs on its own thread and always signals the callback.
class SaveRecipeTask implements Runnable {

    ArrayList<ReceiptLotBatch> result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final ProductQuery query;
    private final DataRequest kind;

    SaveRecipeTask(ReceiptDbProxy proxy, ProductQuery query, DataRequest kind, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.query = query;
        this.kind = kind;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.readLotBatches(query, kind);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
