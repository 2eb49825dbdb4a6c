/*
 * Reads the prepaid documents through data.readOperatorPrePaid, using the period bounds and the
 * key that PeriodTask stores; the cashier is passed as that key.
 */
package unnamed;

// The cashier's prepaid documents in a period (CashDeskService.getAdjustmentsCursor).
class AdjustmentsCursorTask extends PeriodTask<ProductRef2, RecordCursor> {

    AdjustmentsCursorTask(CashDeskService service, Callback latch, DatePeriod from, DatePeriod to, ProductRef2 cashier) {
        super(service, latch, from, to, cashier);
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readOperatorPrePaid(from, to, key);
    }
}
