/*
 * Each read checks hasValue first, so absent and null fields skip the getter. Any RecordException
 * thrown by the getter is caught and turned into the same default.
 */
package unnamed;

import java.util.Date;

/**
 * Field reads that never fail: a missing field, a null value or one of another kind gives the
 * default named on each method.
 */
public final class RecordValues {

    private RecordValues() {
    }

    /** The amount of the field; zero by default. */
    public static Amount getAmount(DataRecord record, String name) {
        try {
            Amount a = record.hasValue(name) ? record.getAmount(name) : null;
            // A missing field, a null value and a getter that throws all end in
            // AmountFactory.ZERO, so callers can add the result without a null check.
            return a == null ? AmountFactory.ZERO : a;
        } catch (RecordException e) {
            return AmountFactory.ZERO;
        }
    }

    /** The date of the field; null by default. */
    public static DatePeriod getDate(DataRecord record, String name) {
        try {
            Date d = record.hasValue(name) ? record.getDate(name) : null;
            // The Date is turned into a DatePeriod through DateUtils.fromDate.
            return d == null ? null : DateUtils.fromDate(d);
        } catch (RecordException e) {
            return null;
        }
    }

    /** The text of the field; "" by default. */
    public static String getString(DataRecord record, String name) {
        try {
            String s = record.hasValue(name) ? record.getString(name) : null;
            return s == null ? "" : s;
        } catch (RecordException e) {
            return "";
        }
    }

    /** The list of the field; an empty list by default. */
    public static RecordList getList(DataRecord record, String name) {
        try {
            RecordList l = record.hasValue(name) ? record.getList(name) : null;
            // The default is a new empty STRUCT list on each call, so a caller that adds to it
            // shares it with no one.
            return l == null ? new DataList(ValueType.STRUCT) : l;
        } catch (RecordException e) {
            return new DataList(ValueType.STRUCT);
        }
    }
}
