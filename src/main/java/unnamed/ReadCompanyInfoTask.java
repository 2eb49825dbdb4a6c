package unnamed;

// Single-use worker of ReceiptDbProxy.readStoreInfo (cached) and readCompanyInfo (from the database); it runs on its own thread and always signals the callback.
class ReadCompanyInfoTask implements Runnable {

    DataRecord result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final boolean fromDb;

    ReadCompanyInfoTask(ReceiptDbProxy proxy, Callback callback, boolean fromDb) {
        this.proxy = proxy;
        this.callback = callback;
        this.fromDb = fromDb;
    }

    DataRecord getResult() {
        return result;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.readShopInfo(fromDb);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
