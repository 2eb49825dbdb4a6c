/*
 * One-shot period task: the cashier id list goes to the base task together with the period bounds,
 * and call reads the main-operator receipts for the base task's key and period.
 */
package unnamed;

import java.util.List;

// The receipts of the cashiers as main operators (CashDeskService.getSummaryCursorForCashiers).
class SummaryCursorTask extends PeriodTask<List<ProductRef2>, RecordCursor> {

    SummaryCursorTask(CashDeskService service, Callback latch, List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) {
        super(service, latch, from, to, cashier);
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readMainOperatorReceipts(key, from, to);
    }
}
