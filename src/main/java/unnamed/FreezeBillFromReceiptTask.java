/*
 * call reads one frozen receipt editor record for ref from the proxy's data access, passing the
 * exclusive flag through unchanged, and returns it as the task's result.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.freezeBillFromReceipt.
class FreezeBillFromReceiptTask extends ReceiptDbTask<DataRecord> {

    private final ProductRef2 ref;
    private final boolean exclusive;

    FreezeBillFromReceiptTask(ReceiptDbProxy proxy, Callback callback, ProductRef2 ref, boolean exclusive) {
        super(proxy, callback);
        this.ref = ref;
        this.exclusive = exclusive;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.getOneFrozenReceiptEditorFromDatabase(ref, exclusive);
    }
}
