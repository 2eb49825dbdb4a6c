/*
 * A CashDeskTask that returns the cursor of receipts read for the one ProductRef2 it holds; unlike
 * PaymentFormsTask, its constructor takes the latch before the ref.
 */
package unnamed;

// The receipts of a shift (CashDeskService.getPendingCursor).
class PendingCursorTask extends CashDeskTask<RecordCursor> {

    private final ProductRef2 cashier;

    PendingCursorTask(CashDeskService service, Callback latch, ProductRef2 cashier) {
        super(service, latch);
        this.cashier = cashier;
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readShiftReceipts(cashier);
    }
}
