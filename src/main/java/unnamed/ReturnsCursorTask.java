package unnamed;

import java.util.List;

// The VAT summary by item in a period (CashDeskService.getReturnsCursor).
class ReturnsCursorTask extends CashDeskTask<RecordCursor> {

    private final DatePeriod from;
    private final DatePeriod to;
    private final List<ProductRef2> series;

    ReturnsCursorTask(CashDeskService service, Callback latch, DatePeriod from, DatePeriod to, List<ProductRef2> series) {
        super(service, latch);
        this.from = from;
        this.to = to;
        this.series = series;
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readItemVatSummary(from, to, series);
    }
}
