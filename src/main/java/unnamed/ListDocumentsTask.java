/*
 * Runs one DataAccess2.readReceiptRecordsForId call, narrowed by types, dates, action, gate, owner
 * and filter. It stores either result or error for the caller. Failures never leave run:
 * non-service exceptions are wrapped in ServiceException, and the callback is signalled in every
 * case.
 */
package unnamed;

// Single-use worker of ReceiptDbProxy.listDocuments; it runs on its own thread and always signals the callback.
class ListDocumentsTask implements Runnable {

    /**
     * Both start null; after run exactly one of them holds the outcome, so check error first.
     */
    ResultList result = null;
    ServiceException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final int[] types;
    private final DatePeriod dateFrom;
    private final DatePeriod dateTo;
    private final RecordAction action;
    private final ProductRef2 gateId;
    private final Integer ownerId;
    private final ReceiptFilter filter;

    ListDocumentsTask(ReceiptDbProxy proxy, int[] types, DatePeriod dateFrom, DatePeriod dateTo, Callback callback, RecordAction action, ProductRef2 gateId, Integer ownerId, ReceiptFilter filter) {
        this.proxy = proxy;
        this.callback = callback;
        this.types = types;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.action = action;
        this.gateId = gateId;
        this.ownerId = ownerId;
        this.filter = filter;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = new ResultList(dataAccess.readReceiptRecordsForId(types, dateFrom, dateTo, action, gateId, ownerId, filter));
        } catch (ServiceException ex) {
            error = ex;
        } catch (Exception ex) {
            // The message and cause of the original exception are kept.
            error = new ServiceException(ex.getMessage(), ex);
        } finally {
            // In finally, so a failed read still wakes the waiting caller.
            callback.complete();
        }
    }
}
