/*
 * Obtains the next document number from the proxy's data access and leaves it in result, with any
 * failure in error.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readReceiptSystemNumber; it runs on its own thread and always signals the callback.
class ReadReceiptSystemNumberTask implements Runnable {

    int result = 0;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;

    ReadReceiptSystemNumberTask(ReceiptDbProxy proxy, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            // If the call throws, result keeps its initial 0, so check error before using the
            // number.
            result = dataAccess.nextDocumentNumber();
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            // Non-database exceptions are wrapped with their message and cause, so callers handle
            // one type.
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
