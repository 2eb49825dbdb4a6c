package unnamed;

import java.util.List;

// The receipts of the cashiers as main operators (CashDeskService.getSummaryCursorForCashiers).
class SummaryCursorTask extends CashDeskTask<RecordCursor> {

    private final List<ProductRef2> cashier;
    private final DocumentFilter filter;
    private final DatePeriod from;
    private final DatePeriod to;

    SummaryCursorTask(CashDeskService service, Callback latch, List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) {
        super(service, latch);
        this.cashier = cashier;
        this.filter = filter;
        this.from = from;
        this.to = to;
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readMainOperatorReceipts(cashier, from, to);
    }
}
