/*
 * Remembers what one import run already wrote for a currency. The record is turned into a map on
 * creation, and setId stores the local id. isUnchanged compares a later record field by field
 * against that map, and update replaces the map.
 */
package pl.com.galnolix.pos72db;

import java.util.Iterator;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DocumentField;
import unnamed.RecordUtils;

/**
 * A currency already written in one import run: its local id and the imported values, so that
 * an unchanged repeat of the currency is not written again.
 */
class CurrencyImportEntry {
    /**
     * 0 until setId is called.
     */
    private int id;
    private DataMap values;

    CurrencyImportEntry(DataRecord item) {
        values = RecordUtils.toMap(item);
    }

    void setId(int id) {
        this.id = id;
    }

    int getId() {
        return id;
    }

    /** The external id of the currency (CurrencyExtId). */
    String getExternalId() {
        return (String) RowEntity.valueOf(values, "CurrencyExtId");
    }

    /** True when every field of item has the value kept. */
    boolean isUnchanged(DataRecord item) {
        // Only the fields present in item are checked; a field kept in values but missing from
        // item does not count as a change.
        for (Iterator<DocumentField> it = item.fieldIterator(); it.hasNext();) {
            DocumentField f = it.next();
            // Values are compared with ValueEq, and the kept value is read from the map through
            // RowEntity.valueOf.
            if (!ValueEq.eq(f.getValue(), RowEntity.valueOf(values, f.getName()))) {
                return false;
            }
        }
        return true;
    }

    /** Keeps the values of item. */
    void update(DataRecord item) {
        values = RecordUtils.toMap(item);
    }
}
