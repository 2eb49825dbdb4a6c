package unnamed;

// Single-use worker of ReceiptDbProxy.updatePrintedReceiptInfo: fiscal printer results of a receipt; it runs on its own thread and always signals the callback.
class UpdatePrintedReceiptInfoTask implements Runnable {

    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final ProductRef2 ref;
    private final DataRecord printInfo;

    UpdatePrintedReceiptInfoTask(ReceiptDbProxy proxy, ProductRef2 ref, DataRecord printInfo, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.ref = ref;
        this.printInfo = printInfo;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            dataAccess.updateFiscalPrintInfo(ref, printInfo);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
