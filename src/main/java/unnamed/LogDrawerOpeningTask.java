/*
 * Task that records an OpenDrawer controlled operation through the proxy's data access, with a
 * null second argument and empty text, and yields null.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.logDrawerOpening.
class LogDrawerOpeningTask extends ReceiptDbTask<Void> {

    LogDrawerOpeningTask(ReceiptDbProxy proxy, Callback callback) {
        super(proxy, callback);
    }

    @Override
    Void call() throws Exception {
        proxy.dataAccess.logOperation(ControlledOperation.OpenDrawer, null, "");
        return null;
    }
}
