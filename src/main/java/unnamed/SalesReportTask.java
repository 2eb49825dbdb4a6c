/*
 * Reads a cashier's operator reports for the period and wraps the first one in a SalesReport. The
 * report is left in salesReport for the caller to read after the task has run, and call returns
 * null.
 */
package unnamed;

// The cashier's report over a period (CashDeskService.getSalesReport; handed back in salesReport).
class SalesReportTask extends PeriodTask<ProductRef2, Void> {

    SalesReport salesReport;

    SalesReportTask(CashDeskService service, Callback latch, ProductRef2 cashier, DatePeriod from, DatePeriod to) {
        super(service, latch, from, to, cashier);
    }

    @Override
    Void call() throws Exception {
        salesReport = new SalesReport(first(data.readOperatorReports(key, from, to)));
        return null;
    }
}
