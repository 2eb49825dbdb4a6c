package unnamed;

// Sets the document counter of a type for a year. Runs on its own thread and always signals the callback.
class UpdateDocumentCounterTask implements Runnable {
    final MarketPremiumDbController owner;
    private final int key;
    private final DatePeriod period;
    private final int number;
    private final Callback callback;
    ServiceException error;

    UpdateDocumentCounterTask(MarketPremiumDbController owner, int key, DatePeriod period, int number, Callback callback) {
        this.owner = owner;
        this.key = key;
        this.period = period;
        this.number = number;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            owner.writeDocumentCounter(key, period, number);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
