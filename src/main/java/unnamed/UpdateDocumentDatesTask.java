/*
 * A controller task that writes a document's report date and operation date in one call and passes
 * the localShiftFix flag on unchanged. It always returns null; a failure comes out as a
 * ServiceException from the controller.
 */
package unnamed;

// Rewrites the dates of a document.
class UpdateDocumentDatesTask extends MarketDbTask<Void> {
    private final ProductRef2 ref;
    private final DatePeriod reportDate;
    private final DatePeriod operationDate;
    private final boolean localShiftFix;

    UpdateDocumentDatesTask(MarketPremiumDbController owner, ProductRef2 ref, DatePeriod reportDate, DatePeriod operationDate, boolean localShiftFix, Callback callback) {
        super(owner, callback);
        this.ref = ref;
        this.reportDate = reportDate;
        this.operationDate = operationDate;
        this.localShiftFix = localShiftFix;
    }

    @Override
    Void call() throws ServiceException {
        owner.updateDocumentDates(ref, reportDate, operationDate, localShiftFix);
        return null;
    }
}
