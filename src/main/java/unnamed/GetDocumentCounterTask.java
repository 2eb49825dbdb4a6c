package unnamed;

// Reads the document counter of a type for a year. Runs on its own thread and always signals the callback.
class GetDocumentCounterTask implements Runnable {
    final MarketPremiumDbController owner;
    private final int key;
    private final DatePeriod period;
    private final Callback callback;
    int result;
    ServiceException error;

    GetDocumentCounterTask(MarketPremiumDbController owner, int key, DatePeriod period, Callback callback) {
        this.owner = owner;
        this.key = key;
        this.period = period;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            result = owner.readDocumentCounter(key, period);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
