package unnamed;

// Single-use worker of ReceiptDbProxy.listFuelTransactions; it runs on its own thread and always signals the callback.
class ListFuelTransactionsTask implements Runnable {

    ResultList result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final DatePeriod dateFrom;
    private final DatePeriod dateTo;

    ListFuelTransactionsTask(ReceiptDbProxy proxy, DatePeriod dateFrom, DatePeriod dateTo, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = new ResultList(dataAccess.readDispenserTransactionsList(dateFrom, dateTo));
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
