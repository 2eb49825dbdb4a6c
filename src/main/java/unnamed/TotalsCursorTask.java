package unnamed;

import java.util.List;

// The cashiers' report documents in a period (CashDeskService.getTotalsCursorForCashiers).
class TotalsCursorTask extends PeriodCursorTask<List<ProductRef2>> {

    TotalsCursorTask(CashDeskService service, Callback latch, List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) {
        super(service, latch, from, to, cashier);
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readCashierReportDocs(key, from, to);
    }
}
