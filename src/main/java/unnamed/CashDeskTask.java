/*
 * Base for the background queries of CashDeskService. A subclass implements call() against the
 * data source, and run() stores the outcome in package-visible fields before completing the latch.
 * Waiting threads must read result or error only after the latch completes. The static helpers
 * turn cursors and records into ShiftData, payment form entries and counter records for those
 * subclasses.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One call of CashDeskService on the service's PosAdmin data source, run on its own thread: the
 * result goes to result, a failure to error (and cause, the name some callers read), and the latch
 * is released in every case.
 */
abstract class CashDeskTask<T> implements Runnable {

    final PosAdminDataSource data;
    private final Callback latch;
    T result;
    DatabaseException error;
    DatabaseException cause;

    CashDeskTask(CashDeskService service, Callback latch) {
        // The data source is taken from the service when the task is built, not when it runs.
        this.data = service.connection.getData();
        this.latch = latch;
    }

    /**
     * Subclasses run their query here; run() stores whatever they return or throw.
     */
    abstract T call() throws Exception;

    @Override
    public void run() {
        try {
            result = call();
        } catch (DatabaseException e) {
            error = e;
        } catch (Exception e) {
            // Other exceptions are wrapped, so error always holds a DatabaseException whatever
            // call() throws.
            error = new DatabaseException(e.getMessage(), e);
        } finally {
            // Set after both paths, so cause is null on success and the same object as error on
            // failure.
            cause = error;
            // In finally, so even an Error escaping call() releases the latch before it
            // propagates.
            latch.complete();
        }
    }

    // Shift totals of a shift report record: decimal fields as values, Total* integers as counts.
    static ShiftData toShiftData(DataRecord rec) {
        // ShiftId and OperatorId may be absent; ref() then gives null instead of throwing.
        ShiftData shift = new ShiftData(new ShiftData.Shift(ref(rec, "ShiftId"), ref(rec, "OperatorId")));
        Iterator<DocumentField> it = rec.fieldIterator();
        while (it.hasNext()) {
            DocumentField f = it.next();
            Object v = f.getValue();
            // Every BigDecimal field becomes a value under its own name; an Integer field becomes
            // a count only when its name starts with Total (case-sensitive). For example,
            // TotalReceipts = 7 goes to setCount, an Integer named Receipts is ignored, and fields
            // of other types are skipped.
            if (v instanceof BigDecimal) {
                shift.setValue(f.getName(), AmountFactory.of(v));
            } else if (v instanceof Integer && f.getName().startsWith("Total")) {
                shift.setCount(f.getName(), ((Integer) v).intValue());
            }
        }
        return shift;
    }

    // PaymentForm rows as entries (PaymentFormId, Name).
    static PaymentFormEntry[] toEntries(RecordCursor rows) {
        List<PaymentFormEntry> entries = new ArrayList<PaymentFormEntry>();
        while (rows.next()) {
            DataRecord rec = rows.getRecord();
            // A missing Name becomes an empty string, while PaymentFormId is read without a
            // presence check.
            entries.add(new PaymentFormEntry(rec.getRef("PaymentFormId"), rec.hasValue("Name") ? rec.getString("Name") : ""));
        }
        // The cursor is closed here, so the caller cannot read it again.
        rows.close();
        return entries.toArray(new PaymentFormEntry[entries.size()]);
    }

    // A record with the number of shift summaries (ShiftCount).
    static DataRecord countShifts(RecordList summaries) {
        DataMap counters = new DataMap();
        // Only the size is kept: three summaries give ShiftCount = 3.
        counters.put("ShiftCount", Integer.valueOf(summaries.size()));
        return counters;
    }

    // The first record of the cursor, an empty one when there is none.
    static DataRecord first(RecordCursor rows) {
        // Later rows are never read, and an empty cursor yields an empty DataMap rather than null,
        // so callers need no null check.
        DataRecord rec = rows.next() ? rows.getRecord() : new DataMap();
        rows.close();
        return rec;
    }

    private static ProductRef2 ref(DataRecord rec, String name) {
        return rec.hasValue(name) ? rec.getRef(name) : null;
    }
}
