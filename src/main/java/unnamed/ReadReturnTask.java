/*
 * Reads one receipt record by reference through readReceiptById on the proxy's data access;
 * ReceiptDbTask.run stores it or the wrapped failure.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readReturn.
class ReadReturnTask extends ReceiptDbTask<DataRecord> {

    private final ProductRef2 ref;

    ReadReturnTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback) {
        super(proxy, callback);
        this.ref = ref;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.readReceiptById(ref);
    }
}
