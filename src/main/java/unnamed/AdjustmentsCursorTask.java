package unnamed;

// The cashier's prepaid documents in a period (CashDeskService.getAdjustmentsCursor).
class AdjustmentsCursorTask extends CashDeskTask<RecordCursor> {

    private final DatePeriod from;
    private final DatePeriod to;
    private final ProductRef2 cashier;

    AdjustmentsCursorTask(CashDeskService service, Callback latch, DatePeriod from, DatePeriod to, ProductRef2 cashier) {
        super(service, latch);
        this.from = from;
        this.to = to;
        this.cashier = cashier;
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readOperatorPrePaid(from, to, cashier);
    }
}
