package unnamed;

// The cashier's partial pickup documents in a period (CashDeskService.getCancelledPickupList).
class PartialPickupListTask extends CashDeskTask<RecordList> {

    private final ProductRef2 cashier;
    private final DatePeriod from;
    private final DatePeriod to;

    PartialPickupListTask(CashDeskService service, Callback latch, ProductRef2 cashier, DatePeriod from, DatePeriod to) {
        super(service, latch);
        this.cashier = cashier;
        this.from = from;
        this.to = to;
    }

    @Override
    RecordList call() throws Exception {
        return data.readPartClearingDocs(cashier, from, to, null);
    }
}
