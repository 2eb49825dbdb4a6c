package unnamed;

// The cashier's report over a period (CashDeskService.getSalesReport; handed back in salesReport).
class SalesReportTask extends CashDeskTask<Void> {

    private final ProductRef2 cashier;
    private final DatePeriod from;
    private final DatePeriod to;

    SalesReport salesReport;

    SalesReportTask(CashDeskService service, Callback latch, ProductRef2 cashier, DatePeriod from, DatePeriod to) {
        super(service, latch);
        this.cashier = cashier;
        this.from = from;
        this.to = to;
    }

    @Override
    Void call() throws Exception {
        salesReport = new SalesReport(first(data.readOperatorReports(cashier, from, to)));
        return null;
    }
}
