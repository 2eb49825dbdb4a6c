/*
 * Background read of a cashier's bills. call() passes the inherited period bounds, and the cashier
 * id held as the task key, to readOperatorBills and returns its cursor.
 */
package unnamed;

// The cashier's bills in a period (CashDeskService.getByCashierCursor).
class ByCashierCursorTask extends PeriodTask<ProductRef2, RecordCursor> {

    ByCashierCursorTask(CashDeskService service, Callback latch, DatePeriod from, DatePeriod to, ProductRef2 cashier) {
        super(service, latch, from, to, cashier);
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readOperatorBills(from, to, key);
    }
}
