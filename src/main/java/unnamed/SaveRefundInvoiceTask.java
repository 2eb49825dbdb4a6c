/*
 * Receipt database task that writes a refund invoice through writeRefundInvoice and returns the
 * record that call gives back.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.saveRefundInvoice.
class SaveRefundInvoiceTask extends ReceiptDbTask<DataRecord> {

    private final DataRecord document;

    SaveRefundInvoiceTask(ReceiptDbProxy proxy, DataRecord document, Callback callback) {
        super(proxy, callback);
        this.document = document;
    }

    @Override
    DataRecord call() throws Exception {
        return proxy.dataAccess.writeRefundInvoice(document);
    }
}
