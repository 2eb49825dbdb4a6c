package unnamed;

import java.util.List;

// The cashiers' shifts in a period (CashDeskService.getCursorForCashiers; DocumentFilter has no kinds yet).
class DetailCursorTask extends CashDeskTask<RecordCursor> {

    private final List<ProductRef2> cashier;
    private final DocumentFilter filter;
    private final DatePeriod from;
    private final DatePeriod to;

    DetailCursorTask(CashDeskService service, Callback latch, List<ProductRef2> cashier, DocumentFilter filter, DatePeriod from, DatePeriod to) {
        super(service, latch);
        this.cashier = cashier;
        this.filter = filter;
        this.from = from;
        this.to = to;
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readOperatorShiftsByOperators(cashier, from, to);
    }
}
