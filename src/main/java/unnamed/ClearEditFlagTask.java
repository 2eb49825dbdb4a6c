/*
 * Clears the flag of one product reference through the proxy's data access when the task runs, and
 * returns null as its Void result.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.clearEditFlag.
class ClearEditFlagTask extends ReceiptDbTask<Void> {

    private final ProductRef2 ref;

    ClearEditFlagTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback) {
        super(proxy, callback);
        this.ref = ref;
    }

    @Override
    Void call() throws Exception {
        proxy.dataAccess.clearAndroBillerFlag(ref);
        return null;
    }
}
