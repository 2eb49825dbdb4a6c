/*
 * Static reads that differ in how they treat absent fields. getInt and getString check that the
 * field exists, getDate checks for a value, and getDecimal checks nothing.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Field reads of a record as plain values, for binding as query parameters.
 */
public final class RecordFields {

    private RecordFields() {
    }

    /** The field as an int; a missing field or a null value gives 0. */
    public static int getInt(DataRecord record, String name) throws RecordException {
        // A field that is present but holds null also ends as 0, through the null test.
        Integer value = record.hasField(name) ? record.getInteger(name) : null;
        return value == null ? 0 : value.intValue();
    }

    /** The field as text; a missing field gives null. */
    public static String getString(DataRecord record, String name) throws RecordException {
        return record.hasField(name) ? record.getString(name) : null;
    }

    public static BigDecimal getDecimal(DataRecord record, String name) throws RecordException {
        // There is no presence check, so a missing field gets whatever record.getDecimal does.
        return record.getDecimal(name);
    }

    /** The field's date, or defaultValue when the field is missing or null. */
    public static Date getDate(DataRecord record, String name, DatePeriod defaultValue) throws RecordException {
        if (!record.hasValue(name)) {
            // When no default is given, a missing or null field yields null.
            return defaultValue == null ? null : defaultValue.toDate();
        }
        return record.getDate(name);
    }
}
