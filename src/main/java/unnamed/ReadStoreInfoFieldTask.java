/*
 * Reads one text by unit id and field id through getReceiptDescriptionText on the proxy's data
 * access. The constructor takes the callback before the two ids.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readStoreInfoField.
class ReadStoreInfoFieldTask extends ReceiptDbTask<String> {

    private final int unitId;
    private final int fieldId;

    ReadStoreInfoFieldTask(ReceiptDbProxy proxy, Callback callback, int unitId, int fieldId) {
        super(proxy, callback);
        this.unitId = unitId;
        this.fieldId = fieldId;
    }

    @Override
    String call() throws Exception {
        return proxy.dataAccess.getReceiptDescriptionText(unitId, fieldId);
    }
}
