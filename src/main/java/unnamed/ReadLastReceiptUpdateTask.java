/*
 * Returns the DatePeriod that readContractorDate gives for one reference. Storing the result and
 * releasing the callback come from ReceiptDbTask.run.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readLastReceiptUpdate.
class ReadLastReceiptUpdateTask extends ReceiptDbTask<DatePeriod> {

    private final ProductRef2 ref;

    ReadLastReceiptUpdateTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback) {
        super(proxy, callback);
        this.ref = ref;
    }

    @Override
    DatePeriod call() throws Exception {
        return proxy.dataAccess.readContractorDate(ref);
    }
}
