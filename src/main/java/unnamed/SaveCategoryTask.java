package unnamed;

// Saves a category; result is its id (MiniMarketDatabase.saveCategory). Runs on its own thread and always signals the callback.
class SaveCategoryTask implements Runnable {
    final MarketPremiumDbController owner;
    private final DataRecord record;
    private final Callback callback;
    ProductRef2 result;
    ServiceException error;

    SaveCategoryTask(MarketPremiumDbController owner, DataRecord record, Callback callback) {
        this.owner = owner;
        this.record = record;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.saveCategoryDocument(record).getRef("CategoryId");
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
