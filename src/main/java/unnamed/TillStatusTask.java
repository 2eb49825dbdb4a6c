/*
 * Reads the frozen receipt summary of one cashier's shift as of the current time and wraps it in a
 * TillStatus.
 */
package unnamed;

// The frozen (parked) receipts summary of a shift up to now (CashDeskService.getTillStateDetails).
class TillStatusTask extends CashDeskTask<TillStatus> {

    private final ProductRef2 cashierRef;

    TillStatusTask(CashDeskService service, ProductRef2 cashierRef, Callback latch) {
        super(service, latch);
        this.cashierRef = cashierRef;
    }

    @Override
    TillStatus call() throws Exception {
        // The time is taken when the task runs, not when it was created, and each run passes a new
        // Callback to the read.
        return new TillStatus(data.readFrozenReceiptSummary(cashierRef, DateUtils.now(), new Callback()));
    }
}
