/*
 * Receipt database task that builds a sale result from the refundable sale's record through
 * buildSaleResult and returns it.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.saveReturn.
class SaveReturnTask extends ReceiptDbTask<DataRecord> {

    private final RefundableSale sale;

    SaveReturnTask(ReceiptDbProxy proxy, RefundableSale sale, Callback callback) {
        super(proxy, callback);
        this.sale = sale;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.buildSaleResult(sale.getRecord());
    }
}
