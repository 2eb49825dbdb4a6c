package unnamed;

// Saves a discount level (levels below 10 only); result is its id, null when not saved. Runs on its own thread and always signals the callback.
class SaveDiscountLevelTask implements Runnable {
    final MarketPremiumDbController owner;
    private final DataRecord record;
    private final Callback callback;
    ProductRef2 result;
    ServiceException error;

    SaveDiscountLevelTask(MarketPremiumDbController owner, DataRecord record, Callback callback) {
        this.owner = owner;
        this.record = record;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = savedId(owner.saveDiscountLevelDocument(record));
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }

    private static ProductRef2 savedId(DataRecord saved) {
        return saved == null ? null : saved.getRef("DiscountLevelId");
    }
}
