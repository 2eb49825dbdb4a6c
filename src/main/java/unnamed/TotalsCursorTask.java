/*
 * Reads the report documents of a list of cashiers between two periods and returns them as a
 * cursor. The cashier list is handed to PeriodTask, which stores it as the key that call reads.
 */
package unnamed;

import java.util.List;

// The cashiers' report documents in a period (CashDeskService.getTotalsCursorForCashiers).
class TotalsCursorTask extends PeriodTask<List<ProductRef2>, RecordCursor> {

    TotalsCursorTask(CashDeskService service, Callback latch, List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) {
        super(service, latch, from, to, cashier);
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readCashierReportDocs(key, from, to);
    }
}
