/*
 * call returns the record from loadShiftWithOperatorName for the cashier key given at
 * construction, unwrapped, through the inherited data.
 */
package unnamed;

// A shift with its times and operator name (CashDeskService.getShiftTimes).
class ShiftTimesTask extends CashDeskTask<DataRecord> {

    private final ProductRef2 cashier;

    ShiftTimesTask(CashDeskService service, ProductRef2 cashier, Callback latch) {
        super(service, latch);
        this.cashier = cashier;
    }

    @Override
    DataRecord call() throws Exception {
        return data.loadShiftWithOperatorName(cashier);
    }
}
