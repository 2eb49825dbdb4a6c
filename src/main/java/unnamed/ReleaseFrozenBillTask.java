/*
 * Runs one frozen-bill release for the proxy. The reference is fixed at construction, and call
 * passes it to the data access and returns nothing.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.releaseFrozenBill (strict).
class ReleaseFrozenBillTask extends ReceiptDbTask<Void> {

    private final ProductRef2 ref;

    ReleaseFrozenBillTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback) {
        super(proxy, callback);
        this.ref = ref;
    }

    @Override
    Void call() throws Exception {
        proxy.dataAccess.releaseFrozenBill(ref);
        return null;
    }
}
