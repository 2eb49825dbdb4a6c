/*
 * Runs on the cash desk service: it loads the shift summaries, counts them with countShifts and
 * wraps the result in a TillCounters.
 */
package unnamed;

// The number of shift summaries of the till (CashDeskService.getTillCounters).
class TillCountersTask extends CashDeskTask<TillCounters> {

    TillCountersTask(CashDeskService service, Callback latch) {
        super(service, latch);
    }

    @Override
    TillCounters call() throws Exception {
        return new TillCounters(countShifts(data.loadShiftSummaries()));
    }
}
