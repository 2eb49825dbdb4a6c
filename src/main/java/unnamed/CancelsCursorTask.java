package unnamed;

import java.util.List;

// The receipt totals in a period (CashDeskService.getCancelsCursor).
class CancelsCursorTask extends CashDeskTask<RecordCursor> {

    private final DatePeriod from;
    private final DatePeriod to;
    private final List<ProductRef2> series;

    CancelsCursorTask(CashDeskService service, Callback latch, DatePeriod from, DatePeriod to, List<ProductRef2> series) {
        super(service, latch);
        this.from = from;
        this.to = to;
        this.series = series;
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readReceiptTotals(from, to, series);
    }
}
