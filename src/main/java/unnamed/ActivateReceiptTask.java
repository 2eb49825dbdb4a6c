package unnamed;

import java.util.ArrayList;

// Single-use worker of ReceiptDbProxy.activateReceipt: posts the receipt with its lot batches; it runs on its own thread and always signals the callback.
class ActivateReceiptTask implements Runnable {

    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final ReceiptSource source;
    private final ReceiptSource target;
    private final ArrayList<ReceiptLotBatch> batches;

    ActivateReceiptTask(ReceiptDbProxy proxy, ReceiptSource source, ReceiptSource target, ArrayList<ReceiptLotBatch> batches, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.source = source;
        this.target = target;
        this.batches = batches;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            dataAccess.postDocument(source, target, batches);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
