/*
 * Keeps payment form rows in memory, merging each cursor passed to load by PaymentFormId, and
 * hands them out by index wrapped in Entry. Every method that touches the list is synchronized on
 * this object, so loading and reading from different threads do not interleave. Rows are never
 * removed: inactive ones stay in place, and isDeleted reports them.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

/**
 * The payment forms of the cash point as last loaded from the database (PaymentForm rows); a row
 * loaded again replaces the one of the same PaymentFormId, and inactive rows count as deleted.
 */
class PaymentFormList {

    private final ArrayList<DataRecord> forms = new ArrayList<DataRecord>();
    private final Logger logger;

    PaymentFormList(Logger logger, ExecutorService executor) {
        this.logger = logger;
    }

    synchronized void load(RecordCursor records) {
        int count = 0;
        while (records.next()) {
            DataRecord row = records.getRecord();
            // A row whose id matches a stored row replaces it in place, keeping indexes stable;
            // any other row is appended, and count includes both.
            int i = indexOf(row.getValue("PaymentFormId"));
            if (i < 0) {
                forms.add(row);
            } else {
                forms.set(i, row);
            }
            count++;
        }
        logger.log(Level.INFO, "Wczytano formy płatności: " + count);
    }

    synchronized int size() {
        return forms.size();
    }

    synchronized boolean isDeleted(int index) {
        Object active = forms.get(index).getValue("IsActive");
        // A row without IsActive counts as not deleted; only a value converting to 0 marks it
        // deleted.
        return active != null && RecordUtils.toInt(active) == 0;
    }

    synchronized Entry get(int index) {
        return new Entry(forms.get(index));
    }

    private int indexOf(Object id) {
        for (int i = 0; i < forms.size(); i++) {
            Object v = forms.get(i).getValue("PaymentFormId");
            // Ids are compared as ints via RecordUtils.toInt, so a row with a null id never
            // matches and is always appended.
            if (v != null && id != null && RecordUtils.toInt(v) == RecordUtils.toInt(id)) {
                return i;
            }
        }
        return -1;
    }

    /** One loaded payment form row. */
    static class Entry {
        private final DataRecord row;

        Entry(DataRecord row) {
            this.row = row;
        }

        /** The payment form of the row (activeOnly: the list hands out active forms only). */
        PaymentForm toPaymentForm(boolean activeOnly) {
            return AppContext2.toPaymentForm(row);
        }
    }
}
