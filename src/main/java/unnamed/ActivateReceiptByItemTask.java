/*
 * Holds an amount and a product and, when run, returns whatever
 * dataAccess.updateLoyaltyPointsOnAccount gives for them; any exception leaves call unchanged.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.activateReceiptByItem.
class ActivateReceiptByItemTask extends ReceiptDbTask<Amount> {

    private final Amount amount;
    private final ProductRef2 product;

    ActivateReceiptByItemTask(ReceiptDbProxy proxy, Amount amount, ProductRef2 product, Callback callback) {
        super(proxy, callback);
        this.amount = amount;
        this.product = product;
    }

    @Override
    Amount call() throws Exception {
        return proxy.dataAccess.updateLoyaltyPointsOnAccount(amount, product);
    }
}
