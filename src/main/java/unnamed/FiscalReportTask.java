package unnamed;

// The fiscal report dates in a period (CashDeskService.getFiscalReport).
class FiscalReportTask extends CashDeskTask<RecordList> {

    private final ProductRef2 cashier;
    private final DatePeriod from;
    private final DatePeriod to;

    FiscalReportTask(CashDeskService service, Callback latch, ProductRef2 cashier, DatePeriod from, DatePeriod to) {
        super(service, latch);
        this.cashier = cashier;
        this.from = from;
        this.to = to;
    }

    @Override
    RecordList call() throws Exception {
        return data.readFiscalReportDates(cashier, from, to);
    }
}
