/*
 * Takes no key: call returns the list from loadShiftSummaries on the inherited data as it is.
 */
package unnamed;

// The till state of the shifts (CashDeskService.getTillState).
class ShiftTillStateTask extends CashDeskTask<RecordList> {

    ShiftTillStateTask(CashDeskService service, Callback latch) {
        super(service, latch);
    }

    @Override
    RecordList call() throws Exception {
        return data.loadShiftSummaries();
    }
}
