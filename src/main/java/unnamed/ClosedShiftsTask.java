/*
 * Holds the query arguments and, when run, reads the cleared shifts of one cashier between two
 * periods through the task's data access.
 */
package unnamed;

import java.util.List;

// The cashier's cleared shifts in a period, optionally of the given series (CashDeskService.getClosedShifts / getClosedShiftsFiltered).
class ClosedShiftsTask extends CashDeskTask<RecordList> {

    private final ProductRef2 cashier;
    private final DatePeriod from;
    private final DatePeriod to;
    private final List<ProductRef2> series;

    ClosedShiftsTask(CashDeskService service, Callback latch, ProductRef2 cashier, DatePeriod from, DatePeriod to) {
        // Without a series list, null is passed to the query as the series.
        this(service, latch, cashier, from, to, null);
    }

    /**
     * The list is kept as given, not copied, so changes the caller makes before the task runs
     * reach the query.
     */
    ClosedShiftsTask(CashDeskService service, Callback latch, ProductRef2 cashier, DatePeriod from, DatePeriod to,
            List<ProductRef2> series) {
        super(service, latch);
        this.cashier = cashier;
        this.from = from;
        this.to = to;
        this.series = series;
    }

    @Override
    RecordList call() throws Exception {
        return data.queryClearedShifts(cashier, from, to, series);
    }
}
