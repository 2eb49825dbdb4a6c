/*
 * call asks the base's data for the fiscal report dates of key between from and to.
 */
package unnamed;

// The fiscal report dates in a period (CashDeskService.getFiscalReport).
class FiscalReportTask extends PeriodTask<ProductRef2, RecordList> {

    FiscalReportTask(CashDeskService service, Callback latch, ProductRef2 cashier, DatePeriod from, DatePeriod to) {
        // The base takes the key last, so the cashier moves from third to fifth place.
        super(service, latch, from, to, cashier);
    }

    @Override
    RecordList call() throws Exception {
        return data.readFiscalReportDates(key, from, to);
    }
}
