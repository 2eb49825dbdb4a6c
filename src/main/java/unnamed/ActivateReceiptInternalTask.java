/*
 * Holds an order reference, an amount and a receipt reference. call returns the Amount that
 * dataAccess.calculateAmount computes from them, passed in that order.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.activateReceiptInternal.
class ActivateReceiptInternalTask extends ReceiptDbTask<Amount> {

    private final ProductRef2 order;
    private final Amount amount;
    private final ProductRef2 receipt;

    ActivateReceiptInternalTask(ReceiptDbProxy proxy, ProductRef2 order, Amount amount, ProductRef2 receipt, Callback callback) {
        super(proxy, callback);
        this.order = order;
        this.amount = amount;
        this.receipt = receipt;
    }

    @Override
    Amount call() throws Exception {
        return proxy.dataAccess.calculateAmount(order, amount, receipt);
    }
}
