package unnamed;

// Saves a VAT rate; result is its id. Runs on its own thread and always signals the callback.
class SaveVatRateTask implements Runnable {
    final MarketPremiumDbController owner;
    private final DataRecord record;
    private final Callback callback;
    ProductRef2 result;
    ServiceException error;

    SaveVatRateTask(MarketPremiumDbController owner, DataRecord record, Callback callback) {
        this.owner = owner;
        this.record = record;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.saveVatRateDocument(record).getRef("VatRateId");
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
