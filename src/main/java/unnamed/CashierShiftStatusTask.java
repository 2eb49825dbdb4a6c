/*
 * Runs listOperatorShifts for one cashier and status on the task's thread. The list ends in result
 * and a failure in error, as CashDeskTask.run arranges.
 */
package unnamed;

// The cashier's shifts in the given status (CashDeskService.getCashierShiftStatus).
class CashierShiftStatusTask extends CashDeskTask<RecordList> {

    private final ProductRef2 cashier;
    private final CashierProfile profile;

    CashierShiftStatusTask(CashDeskService service, ProductRef2 cashier, CashierProfile profile, Callback latch) {
        super(service, latch);
        this.cashier = cashier;
        this.profile = profile;
    }

    @Override
    RecordList call() throws Exception {
        return data.listOperatorShifts(cashier, profile);
    }
}
