package unnamed;

import java.util.List;

// The VAT summary of the sales in a period (CashDeskService.getSalesCursor).
class SalesCursorTask extends CashDeskTask<RecordCursor> {

    private final DatePeriod from;
    private final DatePeriod to;
    private final List<ProductRef2> series;

    SalesCursorTask(CashDeskService service, Callback latch, DatePeriod from, DatePeriod to, List<ProductRef2> series) {
        super(service, latch);
        this.from = from;
        this.to = to;
        this.series = series;
    }

    @Override
    RecordCursor call() throws Exception {
        return data.readVatSummary(from, to, series);
    }
}
