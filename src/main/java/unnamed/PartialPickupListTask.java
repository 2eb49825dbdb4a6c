/*
 * When run, reads the clearing documents of the cashier key between the two period bounds given to
 * the base class, passing null as the last filter argument.
 */
package unnamed;

// The cashier's partial pickup documents in a period (CashDeskService.getCancelledPickupList).
class PartialPickupListTask extends PeriodTask<ProductRef2, RecordList> {

    PartialPickupListTask(CashDeskService service, Callback latch, ProductRef2 cashier, DatePeriod from, DatePeriod to) {
        super(service, latch, from, to, cashier);
    }

    @Override
    RecordList call() throws Exception {
        return data.readPartClearingDocs(key, from, to, null);
    }
}
