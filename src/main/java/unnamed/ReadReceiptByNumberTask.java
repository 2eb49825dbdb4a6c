/*
 * Reads one receipt record by printer number and receipt number through readReceiptByPos on the
 * proxy's data access. The inherited run stores the record or the wrapped failure.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readReceiptByNumber.
class ReadReceiptByNumberTask extends ReceiptDbTask<DataRecord> {

    private final int printerNumber;
    private final int receiptNumber;

    ReadReceiptByNumberTask(ReceiptDbProxy proxy, int printerNumber, int receiptNumber, Callback callback) {
        super(proxy, callback);
        this.printerNumber = printerNumber;
        this.receiptNumber = receiptNumber;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.readReceiptByPos(printerNumber, receiptNumber);
    }
}
