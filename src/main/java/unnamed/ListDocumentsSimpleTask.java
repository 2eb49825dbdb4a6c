/*
 * Runs one DataAccess2.listReceiptsByFilter call and leaves either result or error set for the
 * caller to read once the callback fires. run never throws: a ServiceException is kept as it is,
 * and any other exception is wrapped.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.listDocumentsSimple; it runs on its own thread and always signals the callback.
class ListDocumentsSimpleTask implements Runnable {

    /**
     * Both start null; after run exactly one of the two is set.
     */
    ResultList result = null;
    ServiceException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final int[] types;
    private final DatePeriod dateFrom;
    private final DatePeriod dateTo;
    private final RecordAction action;
    private final ReceiptFilter filter;

    ListDocumentsSimpleTask(ReceiptDbProxy proxy, int[] types, DatePeriod dateFrom, DatePeriod dateTo, Callback callback, RecordAction action, ReceiptFilter filter) {
        this.proxy = proxy;
        this.callback = callback;
        this.types = types;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.action = action;
        this.filter = filter;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = new ResultList(dataAccess.listReceiptsByFilter(types, dateFrom, dateTo, action, filter));
        } catch (ServiceException ex) {
            error = ex;
        } catch (Exception ex) {
            // Wrapping keeps the original message and cause.
            error = new ServiceException(ex.getMessage(), ex);
        } finally {
            // complete is in finally, so the waiting caller is signalled on failure as well as on
            // success.
            callback.complete();
        }
    }
}
