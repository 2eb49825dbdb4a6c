/*
 * A receipt database task that stores the fiscal print data of receipt ref through the proxy's
 * data access and returns null; any exception from the write propagates out of call.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.updatePrintedReceiptInfo: fiscal printer results of a receipt.
class UpdatePrintedReceiptInfoTask extends ReceiptDbTask<Void> {

    private final ProductRef2 ref;
    private final DataRecord printInfo;

    UpdatePrintedReceiptInfoTask(ReceiptDbProxy proxy, ProductRef2 ref, DataRecord printInfo, Callback callback) {
        super(proxy, callback);
        this.ref = ref;
        this.printInfo = printInfo;
    }

    @Override
    Void call() throws Exception {
        proxy.dataAccess.updateFiscalPrintInfo(ref, printInfo);
        return null;
    }
}
