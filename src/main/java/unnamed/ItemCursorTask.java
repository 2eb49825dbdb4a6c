package unnamed;

import java.util.List;

// The cashiers' receipts in a period (CashDeskService.getItemCursorForCashiers).
class ItemCursorTask extends CashDeskTask<RecordCursor> {

    private final List<ProductRef2> cashier;
    private final DocumentFilter filter;
    private final DatePeriod from;
    private final DatePeriod to;

    ItemCursorTask(CashDeskService service, Callback latch, List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) {
        super(service, latch);
        this.cashier = cashier;
        this.filter = filter;
        this.from = from;
        this.to = to;
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readReceiptsByOperators(cashier, from, to);
    }
}
