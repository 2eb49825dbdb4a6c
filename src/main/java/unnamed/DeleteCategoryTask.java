package unnamed;

// Deletes (deactivates) a category (MiniMarketDatabase.deleteCategory). Runs on its own thread and always signals the callback.
class DeleteCategoryTask implements Runnable {
    final MarketPremiumDbController owner;
    private final ProductRef2 ref;
    private final Callback callback;
    ServiceException error;

    DeleteCategoryTask(MarketPremiumDbController owner, ProductRef2 ref, Callback callback) {
        this.owner = owner;
        this.ref = ref;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            owner.loadCategoryDocument(ref);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
