/*
 * Holds a product, a data record and an order reference. When run, it returns the Amount from
 * dataAccess.getPriceForRecord for them; any exception leaves call unchanged.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.activateReceiptFromDocument.
class ActivateReceiptFromDocumentTask extends ReceiptDbTask<Amount> {

    private final ProductRef2 product;
    private final DataRecord data;
    private final ProductRef2 order;

    ActivateReceiptFromDocumentTask(ReceiptDbProxy proxy, ProductRef2 product, DataRecord data, ProductRef2 order, Callback callback) {
        super(proxy, callback);
        this.product = product;
        this.data = data;
        this.order = order;
    }

    @Override
    Amount call() throws Exception {
        return proxy.dataAccess.getPriceForRecord(product, data, order);
    }
}
