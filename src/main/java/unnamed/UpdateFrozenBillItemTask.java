/*
 * A receipt database task that updates the frozen receipt items chosen by the selection record
 * through the proxy's data access.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.updateFrozenBillItem.
class UpdateFrozenBillItemTask extends ReceiptDbTask<Void> {

    private final DataRecord selection;

    UpdateFrozenBillItemTask(ReceiptDbProxy proxy, DataRecord selection, Callback callback) {
        super(proxy, callback);
        this.selection = selection;
    }

    @Override
    Void call() throws Exception {
        proxy.dataAccess.updateFrozenReceiptItems(selection);
        return null;
    }
}
