package unnamed;

// Reads the document of a cash register on a day. Runs on its own thread and always signals the callback.
class GetVatRateByTypeTask implements Runnable {
    final MarketPremiumDbController owner;
    private final Callback callback;
    private final DatePeriod date;
    private final ProductRef2 ref;
    DataRecord result;
    ServiceException error;
    InterruptedOperationException interrupted;

    GetVatRateByTypeTask(MarketPremiumDbController owner, Callback callback, DatePeriod date, ProductRef2 ref) {
        this.owner = owner;
        this.callback = callback;
        this.date = date;
        this.ref = ref;
    }

    @Override
    public void run() {
        try {
            result = owner.loadDocumentByDate(date, ref);
            if (Thread.currentThread().isInterrupted()) {
                interrupted = new InterruptedOperationException("Przerwano operację");
            }
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
