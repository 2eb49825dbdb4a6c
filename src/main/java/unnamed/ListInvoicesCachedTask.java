package unnamed;

// Single-use worker of ReceiptDbProxy.listInvoicesCached; it runs on its own thread and always signals the callback.
class ListInvoicesCachedTask implements Runnable {

    ResultList result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final DataRequest kind;
    private final DatePeriod dateFrom;
    private final DatePeriod dateTo;

    ListInvoicesCachedTask(ReceiptDbProxy proxy, DataRequest kind, DatePeriod dateFrom, DatePeriod dateTo, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.kind = kind;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = new ResultList(dataAccess.readPayInPayoutList(dateFrom, dateTo, null, null, null));
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
