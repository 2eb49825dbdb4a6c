/*
 * Receipt database task that reads lot batches for a product query and a request kind through
 * readLotBatches and returns the list that call gives back.
 */
package unnamed;

import java.util.ArrayList;

// Single-use worker of ReceiptDbProxy.saveRecipeForReceipt.
class SaveRecipeTask extends ReceiptDbTask<ArrayList<ReceiptLotBatch>> {

    private final ProductQuery query;
    private final DataRequest kind;

    SaveRecipeTask(ReceiptDbProxy proxy, ProductQuery query, DataRequest kind, Callback callback) {
        super(proxy, callback);
        this.query = query;
        this.kind = kind;
    }

    @Override
    ArrayList<ReceiptLotBatch> call() throws Exception {
        return proxy.dataAccess.readLotBatches(query, kind);
    }
}
