/*
 * Background read over a period. call() passes the inherited bounds, and the series id list held
 * as the key, to readReceiptTotals and returns the cursor.
 */
package unnamed;

import java.util.List;

// The receipt totals in a period (CashDeskService.getCancelsCursor).
class CancelsCursorTask extends PeriodTask<List<ProductRef2>, RecordCursor> {

    CancelsCursorTask(CashDeskService service, Callback latch, DatePeriod from, DatePeriod to, List<ProductRef2> series) {
        super(service, latch, from, to, series);
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readReceiptTotals(from, to, key);
    }
}
