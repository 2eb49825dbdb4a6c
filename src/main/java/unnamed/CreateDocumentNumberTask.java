package unnamed;

// Single-use worker of ReceiptDbProxy.createDocumentNumber: the next formatted number of a document kind; it runs on its own thread and always signals the callback.
class CreateDocumentNumberTask implements Runnable {

    String result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final DataRequest kind;
    private final DatePeriod date;
    private final int unitId;
    private final int printerNumber;

    CreateDocumentNumberTask(ReceiptDbProxy proxy, DataRequest kind, DatePeriod date, int unitId, int printerNumber, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.kind = kind;
        this.date = date;
        this.unitId = unitId;
        this.printerNumber = printerNumber;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.readStringWithRetry(kind, date, unitId, printerNumber);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
