/*
 * For one printer and report number, returns the reference given by findReceiptRet on the proxy's
 * data access. The base run stores that reference or wraps any failure.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readLastReceipt.
class ReadLastReceiptTask extends ReceiptDbTask<ProductRef2> {

    private final int printerNumber;
    private final int reportNumber;

    ReadLastReceiptTask(ReceiptDbProxy proxy, int printerNumber, int reportNumber, Callback callback) {
        super(proxy, callback);
        this.printerNumber = printerNumber;
        this.reportNumber = reportNumber;
    }

    @Override
    ProductRef2 call() throws Exception {
        return proxy.dataAccess.findReceiptRet(printerNumber, reportNumber);
    }
}
