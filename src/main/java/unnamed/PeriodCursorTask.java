package unnamed;

// A CashDeskService cursor over a period, for the cashiers or series in key.
abstract class PeriodCursorTask<K> extends CashDeskTask<RecordCursor> {

    final DatePeriod from;
    final DatePeriod to;
    final K key;

    PeriodCursorTask(CashDeskService service, Callback latch, DatePeriod from, DatePeriod to, K key) {
        super(service, latch);
        this.from = from;
        this.to = to;
        this.key = key;
    }
}
