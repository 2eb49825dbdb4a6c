/*
 * Hands the cashier list to PeriodTask as the task key, together with the period bounds. call then
 * reads those operators' shifts between from and to as a cursor.
 */
package unnamed;

import java.util.List;

// The cashiers' shifts in a period (CashDeskService.getCursorForCashiers; DocumentFilter has no kinds yet).
class DetailCursorTask extends PeriodTask<List<ProductRef2>, RecordCursor> {

    DetailCursorTask(CashDeskService service, Callback latch, List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) {
        super(service, latch, from, to, cashier);
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readOperatorShiftsByOperators(key, from, to);
    }
}
