/*
 * Holds a source, a target and a list of lot batches. call hands all three to
 * dataAccess.postDocument and returns null, so success is seen only as the absence of an
 * exception.
 */
package unnamed;

import java.util.ArrayList;

// Single-use worker of ReceiptDbProxy.activateReceipt: posts the receipt with its lot batches.
class ActivateReceiptTask extends ReceiptDbTask<Void> {

    private final ReceiptSource source;
    private final ReceiptSource target;
    /**
     * The list is kept by reference, so changes the caller makes before call runs are seen by
     * postDocument.
     */
    private final ArrayList<ReceiptLotBatch> batches;

    ActivateReceiptTask(ReceiptDbProxy proxy, ReceiptSource source, ReceiptSource target, ArrayList<ReceiptLotBatch> batches, Callback callback) {
        super(proxy, callback);
        this.source = source;
        this.target = target;
        this.batches = batches;
    }

    @Override
    Void call() throws Exception {
        proxy.dataAccess.postDocument(source, target, batches);
        return null;
    }
}
