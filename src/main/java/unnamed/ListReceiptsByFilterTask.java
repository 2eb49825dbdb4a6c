package unnamed;

// Single-use worker of ReceiptDbProxy.listReceiptsByFilter; it runs on its own thread and always signals the callback.
class ListReceiptsByFilterTask implements Runnable {

    ResultList result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final String description;
    private final Amount total;

    ListReceiptsByFilterTask(ReceiptDbProxy proxy, String description, Amount total, Callback callback) {
        this.proxy = proxy;
        this.callback = callback;
        this.description = description;
        this.total = total;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = new ResultList(dataAccess.readReceiptsByDescriptionAndTotal(description, total));
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
