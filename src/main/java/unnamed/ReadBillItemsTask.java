package unnamed;

// Single-use worker of ReceiptDbProxy.readBillItems; it runs on its own thread and always signals the callback.
class ReadBillItemsTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final ProductRef2 source;
    private final DatePeriod dateFrom;
    private final boolean onlyPrepayment;

    ReadBillItemsTask(ReceiptDbProxy proxy, ProductRef2 source, DatePeriod dateFrom, boolean onlyPrepayment, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.source = source;
        this.dateFrom = dateFrom;
        this.onlyPrepayment = onlyPrepayment;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.readProductItemsFormulaFromClosedPeriod(source, dateFrom, onlyPrepayment);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
