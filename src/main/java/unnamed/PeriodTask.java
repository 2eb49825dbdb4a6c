/*
 * Base for period reads: it holds the from and to dates and a key of any type for subclasses to
 * use in call.
 */
package unnamed;

// A CashDeskService read over a period, for the cashier(s) or series in key.
abstract class PeriodTask<K, T> extends CashDeskTask<T> {

    final DatePeriod from;
    final DatePeriod to;
    /**
     * Typed K so each subclass can pick a single ref, a list of refs or a series.
     */
    final K key;

    PeriodTask(CashDeskService service, Callback latch, DatePeriod from, DatePeriod to, K key) {
        super(service, latch);
        this.from = from;
        this.to = to;
        this.key = key;
    }
}
