/*
 * Reads the payment records of the shift given by ref through the cash desk data access and
 * returns them as a cursor.
 */
package unnamed;

// The payments of a shift (CashDeskService.getUnpaidCursor).
class UnpaidCursorTask extends CashDeskTask<RecordCursor> {

    private final ProductRef2 ref;

    UnpaidCursorTask(CashDeskService service, Callback latch, ProductRef2 ref) {
        super(service, latch);
        this.ref = ref;
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readShiftPayments(ref);
    }
}
