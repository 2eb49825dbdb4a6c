package unnamed;

// Lists the pending documents with the given ids. Runs on its own thread and always signals the callback.
class GetDocumentListByIdsTask implements Runnable {
    final MarketPremiumDbController owner;
    private final Callback callback;
    private final int[] ids;
    RecordCursor result;
    ServiceException error;

    GetDocumentListByIdsTask(MarketPremiumDbController owner, Callback callback, int[] ids) {
        this.owner = owner;
        this.callback = callback;
        this.ids = ids;
    }

    @Override
    public void run() {
        try {
            result = owner.loadItemsByIds(ids);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
