/*
 * call asks the inherited data for the status of the shift whose key was given at construction,
 * and returns it unwrapped.
 */
package unnamed;

// The status of a shift (CashDeskService.getShiftStatus).
class ShiftStatusTask extends CashDeskTask<CashierProfile> {

    private final ProductRef2 ref;

    ShiftStatusTask(CashDeskService service, ProductRef2 ref, Callback latch) {
        super(service, latch);
        this.ref = ref;
    }

    @Override
    CashierProfile call() throws Exception {
        return data.getShiftStatus(ref);
    }
}
