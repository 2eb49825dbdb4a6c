/*
 * When run, returns the data layer's cursor of points of sale joined with their groups, unchanged.
 */
package unnamed;

// The POS list joined with the groups (CashDeskService.getPaymentFormCounters).
class PaymentFormCountersAllTask extends CashDeskTask<RecordCursor> {

    PaymentFormCountersAllTask(CashDeskService service, Callback latch) {
        super(service, latch);
    }

    @Override
    RecordCursor call() throws Exception {
        return data.listPosJoinGroup();
    }
}
