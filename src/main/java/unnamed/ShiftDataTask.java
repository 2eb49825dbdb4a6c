/*
 * call reads the shift report for the cashier and display date through the inherited data, then
 * turns the record into ShiftData with toShiftData. It hands readShiftReport a fresh Callback, not
 * the latch.
 */
package unnamed;

// The cashier's shift report at the date, as shift totals (CashDeskService.getCashierShiftData).
class ShiftDataTask extends CashDeskTask<ShiftData> {

    private final ProductRef2 cashier;
    private final DatePeriod displayDate;

    ShiftDataTask(CashDeskService service, ProductRef2 cashier, DatePeriod displayDate, Callback latch) {
        super(service, latch);
        this.cashier = cashier;
        this.displayDate = displayDate;
    }

    @Override
    ShiftData call() throws Exception {
        return toShiftData(data.readShiftReport(cashier, displayDate, new Callback()));
    }
}
