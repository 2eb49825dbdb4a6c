package unnamed;

// Lists the pending documents of a type. Runs on its own thread and always signals the callback.
class GetLastImportedDocumentTask implements Runnable {
    final MarketPremiumDbController owner;
    private final int type;
    private final Callback callback;
    RecordCursor result;
    ServiceException error;

    GetLastImportedDocumentTask(MarketPremiumDbController owner, int type, Callback callback) {
        this.owner = owner;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.loadReportByType(type);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
