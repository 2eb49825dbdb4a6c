package unnamed;

// Reads the assortments (product groups). Runs on its own thread and always signals the callback.
class LoadAssortmentListTask implements Runnable {
    final MarketPremiumDbController owner;
    private final Callback callback;
    RecordCursor cursor;
    ServiceException error;

    LoadAssortmentListTask(MarketPremiumDbController owner, Callback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            cursor = owner.loadProductGroupList();
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
