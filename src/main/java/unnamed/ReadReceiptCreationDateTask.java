/*
 * Returns the DatePeriod that getDocumentTimestamp gives for one document reference;
 * ReceiptDbTask.run stores it in result before releasing the callback.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readReceiptCreationDate.
class ReadReceiptCreationDateTask extends ReceiptDbTask<DatePeriod> {

    private final ProductRef2 ref;

    ReadReceiptCreationDateTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback) {
        super(proxy, callback);
        this.ref = ref;
    }

    @Override
    DatePeriod call() throws Exception {
        return proxy.dataAccess.getDocumentTimestamp(ref);
    }
}
