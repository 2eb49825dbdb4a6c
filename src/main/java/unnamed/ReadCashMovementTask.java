/*
 * Passes the identifier and the DataRequest kind to readPayInOutReceipt. The kind is fixed at
 * construction, so each kind of read needs its own task.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readCashMovement.
class ReadCashMovementTask extends ReceiptDbTask<DataRecord> {

    private final ProductRef2 ref;
    private final DataRequest kind;

    ReadCashMovementTask(ReceiptDbProxy proxy, ProductRef2 ref, DataRequest kind, Callback callback) {
        super(proxy, callback);
        this.ref = ref;
        this.kind = kind;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.readPayInOutReceipt(ref, kind);
    }
}
