/*
 * call reads the cashier's daily fiscal report through the inherited data and wraps it in a
 * ShiftRecord. The constructor takes the latch before the cashier, unlike ShiftDataTask.
 */
package unnamed;

// A daily fiscal report record (CashDeskService.getShiftRecord).
class ShiftRecordTask extends CashDeskTask<ShiftRecord> {

    private final ProductRef2 cashier;

    ShiftRecordTask(CashDeskService service, Callback latch, ProductRef2 cashier) {
        super(service, latch);
        this.cashier = cashier;
    }

    @Override
    ShiftRecord call() throws Exception {
        return new ShiftRecord(data.readFiscalReportDaily(cashier));
    }
}
