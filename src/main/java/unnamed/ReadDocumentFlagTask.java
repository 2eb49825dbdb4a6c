/*
 * Stores the isTrainingMode answer in result, which stays false if the read fails. A
 * DatabaseException is kept as it is, and any other exception is wrapped into one.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.readDocumentFlag; it runs on its own thread and always signals the callback.
class ReadDocumentFlagTask implements Runnable {

    boolean result = false;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;

    ReadDocumentFlagTask(ReceiptDbProxy proxy, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
    }

    boolean getResult() {
        return result;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.isTrainingMode();
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            // Completing the callback in finally releases the waiter even when the read throws.
            callback.complete();
        }
    }
}
