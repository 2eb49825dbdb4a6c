/*
 * Passes its identifier to readFiscalReportDaily and returns that record as the task's result.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readCashMovementDetails.
class ReadCashMovementDetailsTask extends ReceiptDbTask<DataRecord> {

    private final ProductRef2 ref;

    ReadCashMovementDetailsTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback) {
        super(proxy, callback);
        this.ref = ref;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.readFiscalReportDaily(ref);
    }
}
