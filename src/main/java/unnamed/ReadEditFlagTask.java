/*
 * Runs one flag read on the proxy's data access and leaves the boolean in result and any failure
 * in error. Because run sets these before completing the callback, a waiter reads them after
 * completion.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readEditFlag; it runs on its own thread and always signals the callback.
class ReadEditFlagTask implements Runnable {

    boolean result = false;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final ProductRef2 ref;

    ReadEditFlagTask(ReceiptDbProxy proxy, ProductRef2 ref, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.ref = ref;
    }

    boolean getResult() {
        return result;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.readAndroBillerFlag(ref);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            // Other exceptions are wrapped with their message and cause, so callers handle one
            // type; result then stays false.
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
