package unnamed;

// The cashier's bills in a period (CashDeskService.getByCashierCursor).
class ByCashierCursorTask extends CashDeskTask<RecordCursor> {

    private final DatePeriod from;
    private final DatePeriod to;
    private final ProductRef2 cashier;

    ByCashierCursorTask(CashDeskService service, Callback latch, DatePeriod from, DatePeriod to, ProductRef2 cashier) {
        super(service, latch);
        this.from = from;
        this.to = to;
        this.cashier = cashier;
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readOperatorBills(from, to, cashier);
    }
}
