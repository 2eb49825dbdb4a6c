/*
 * Runs as a PeriodTask and asks the service's data for the VAT summary between from and to, using
 * the series list as its key.
 */
package unnamed;

import java.util.List;

// The VAT summary of the sales in a period (CashDeskService.getSalesCursor).
class SalesCursorTask extends PeriodTask<List<ProductRef2>, RecordCursor> {

    SalesCursorTask(CashDeskService service, Callback latch, DatePeriod from, DatePeriod to, List<ProductRef2> series) {
        super(service, latch, from, to, series);
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readVatSummary(from, to, key);
    }
}
