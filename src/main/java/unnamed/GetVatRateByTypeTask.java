/*
 * call loads the record for the date and cash register, then records any interruption of its
 * thread.
 */
package unnamed;

// Reads the document of a cash register on a day.
class GetVatRateByTypeTask extends MarketDbTask<DataRecord> {
    private final DatePeriod date;
    private final ProductRef2 ref;
    InterruptedOperationException interrupted;

    GetVatRateByTypeTask(MarketPremiumDbController owner, Callback callback, DatePeriod date, ProductRef2 ref) {
        super(owner, callback);
        this.date = date;
        this.ref = ref;
    }

    @Override
    DataRecord call() throws ServiceException {
        DataRecord value = owner.loadDocumentByDate(date, ref);
        // isInterrupted leaves the thread's flag set; the exception is stored in interrupted
        // rather than thrown, and the loaded value is returned either way.
        if (Thread.currentThread().isInterrupted()) {
            interrupted = new InterruptedOperationException("Przerwano operację");
        }
        return value;
    }
}
