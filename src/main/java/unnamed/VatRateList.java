/*
 * Collects TaxRates built by TaxRatesFactory from a record cursor and serves them by index or as
 * an array. Every method synchronizes on the same list object, so a reader never sees a load that
 * is half done.
 */
package unnamed;

import java.util.ArrayList;

// The cached VAT rates, filled from the VatRate records the engine loads; the listener is told when a load ends.
public class VatRateList {

    private final ArrayList<TaxRates> rates = new ArrayList<TaxRates>();
    private Callback listener = null;

    public synchronized void setListener(Callback listener) {
        this.listener = listener;
    }

    /**
     * Each load appends to the list, so rates from an earlier load stay in it.
     */
    public synchronized void load(RecordCursor records) {
        try {
            while (records.hasNext()) {
                rates.add(TaxRatesFactory.create(records.nextRecord()));
            }
        } finally {
            // The cursor is closed even if building a rate throws. In that case the exception
            // leaves the method before the listener is told.
            records.close();
        }
        if (listener != null) {
            listener.complete();
        }
    }

    public synchronized int size() {
        return rates.size();
    }

    public synchronized TaxRates get(int index) {
        return rates.get(index);
    }

    // the rates as the invoice editors take them
    public synchronized TaxRate[] toArray() {
        return rates.toArray(new TaxRate[0]);
    }

    public synchronized boolean isNullAt(int index) {
        return rates.get(index) == null;
    }
}
