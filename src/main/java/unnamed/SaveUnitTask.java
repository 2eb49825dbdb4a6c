package unnamed;

// Saves a unit of measure; result is its id. Runs on its own thread and always signals the callback.
class SaveUnitTask implements Runnable {
    final MarketPremiumDbController owner;
    private final DataRecord record;
    private final Callback callback;
    ProductRef2 result;
    ServiceException error;

    SaveUnitTask(MarketPremiumDbController owner, DataRecord record, Callback callback) {
        this.owner = owner;
        this.record = record;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.saveUnitDocument(record).getRef("UnitNameId");
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
