/*
 * run asks the proxy's data access whether documents of type exist for the gate before the close
 * date, storing the answer in result and any failure in error.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.hasDocumentsBeforeDate; it runs on its own thread and always signals the callback.
class HasDocumentsBeforeDateTask implements Runnable {

    /**
     * Stays false on failure, so error must be checked before this value is trusted.
     */
    boolean result = false;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final int type;
    private final ProductRef2 gateId;
    private final DatePeriod closeDate;

    HasDocumentsBeforeDateTask(ReceiptDbProxy proxy, int type, ProductRef2 gateId, DatePeriod closeDate, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.type = type;
        this.gateId = gateId;
        this.closeDate = closeDate;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.checkDocumentExists(type, gateId, closeDate);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            // Other exceptions are wrapped, keeping their message and cause, so callers only ever
            // deal with DatabaseException.
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
