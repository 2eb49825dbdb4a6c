/*
 * Reads the linked receipt item info for one bill id and wraps it in a ResultList.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.listLinkedBillItems.
class ListLinkedBillItemsTask extends ReceiptDbTask<ResultList> {

    private final String billId;

    ListLinkedBillItemsTask(ReceiptDbProxy proxy, String billId, Callback callback) {
        super(proxy, callback);
        this.billId = billId;
    }

    @Override
    ResultList call() throws Exception {
        return new ResultList(proxy.dataAccess.readLinkedReceiptItemsInfo(billId));
    }
}
