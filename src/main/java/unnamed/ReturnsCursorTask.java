/*
 * Reads the item VAT summary between from and to for the series list held as the task's key, and
 * returns the raw cursor to the callback.
 */
package unnamed;

import java.util.List;

// The VAT summary by item in a period (CashDeskService.getReturnsCursor).
class ReturnsCursorTask extends PeriodTask<List<ProductRef2>, RecordCursor> {

    ReturnsCursorTask(CashDeskService service, Callback latch, DatePeriod from, DatePeriod to, List<ProductRef2> series) {
        super(service, latch, from, to, series);
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readItemVatSummary(from, to, key);
    }
}
