package unnamed;

// Single-use worker of ReceiptDbProxy.readStoreInfoField; it runs on its own thread and always signals the callback.
class ReadStoreInfoFieldTask implements Runnable {

    String result = null;
    DatabaseException error = null;
    private final ReceiptDbProxy proxy;
    private final Callback callback;
    private final int unitId;
    private final int fieldId;

    ReadStoreInfoFieldTask(ReceiptDbProxy proxy, Callback callback, int unitId, int fieldId) {
        this.proxy = proxy;
        this.callback = callback;
        this.unitId = unitId;
        this.fieldId = fieldId;
    }

    String getResult() {
        return result;
    }

    public void run() {
        try {
            DataAccess2 dataAccess = proxy.dataAccess;
            result = dataAccess.getReceiptDescriptionText(unitId, fieldId);
        } catch (DatabaseException ex) {
            error = ex;
        } catch (Exception ex) {
            error = new DatabaseException(ex.getMessage(), ex);
        } finally {
            callback.complete();
        }
    }
}
