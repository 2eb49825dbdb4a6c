/*
 * Runs through the proxy's task machinery. call asks the proxy's data access to refresh shift
 * parameters and returns no value.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.deactivateDiscountRules.
class DeactivateDiscountRulesTask extends ReceiptDbTask<Void> {

    DeactivateDiscountRulesTask(ReceiptDbProxy proxy, Callback callback) {
        super(proxy, callback);
    }

    @Override
    Void call() throws Exception {
        proxy.dataAccess.refreshShiftParams();
        return null;
    }
}
