/*
 * Receipt database task that writes a payment form record through writePaymentForm and returns the
 * resulting record.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.savePaymentForm.
class SavePaymentFormTask extends ReceiptDbTask<DataRecord> {

    private final DataRecord record;

    SavePaymentFormTask(ReceiptDbProxy proxy, DataRecord record, Callback callback) {
        super(proxy, callback);
        this.record = record;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.writePaymentForm(record);
    }
}
