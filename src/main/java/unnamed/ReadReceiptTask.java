/*
 * Reads a receipt for printing by reference through readReceiptForPrint on the proxy's data
 * access. The quick flag is passed on untouched, and its effect is decided there.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readReceipt.
class ReadReceiptTask extends ReceiptDbTask<DataRecord> {

    private final ProductRef2 ref;
    private final boolean quick;

    ReadReceiptTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback, boolean quick) {
        super(proxy, callback);
        this.ref = ref;
        this.quick = quick;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.readReceiptForPrint(ref, quick);
    }
}
