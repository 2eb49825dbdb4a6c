package unnamed;

// Rewrites the dates of a document. Runs on its own thread and always signals the callback.
class UpdateDocumentDatesTask implements Runnable {
    final MarketPremiumDbController owner;
    private final ProductRef2 ref;
    private final DatePeriod reportDate;
    private final DatePeriod operationDate;
    private final boolean localShiftFix;
    private final Callback callback;
    ServiceException error;

    UpdateDocumentDatesTask(MarketPremiumDbController owner, ProductRef2 ref, DatePeriod reportDate, DatePeriod operationDate, boolean localShiftFix, Callback callback) {
        this.owner = owner;
        this.ref = ref;
        this.reportDate = reportDate;
        this.operationDate = operationDate;
        this.localShiftFix = localShiftFix;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            owner.updateDocumentDates(ref, reportDate, operationDate, localShiftFix);
        } catch (ServiceException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new ServiceException(e.getMessage(), e);
        } finally {
            callback.complete();
        }
    }
}
