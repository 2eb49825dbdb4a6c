/*
 * Static helpers around DataRecord. They copy records into new DataMaps (toMap and the methods
 * built on it) and turn raw column values into ints and identifiers. They also wrap a record, an
 * array, a list or a RecordList in an in-memory cursor. Every cursor copies the record references
 * into its own list, so close() and later changes to the source list do not affect each other.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Static helpers for records, lists, cursors and raw column values.
 */
public class RecordUtils {
    /**
     * One shared instance serves every caller of getNullIdentifier; it has no state, and copy()
     * returns the same instance.
     */
    private static final ProductRef2 NULL_IDENTIFIER = new NullIdentifier();

    private RecordUtils() {
    }

    /** A new record with the fields of a, then those of b, which replace fields of a of the same name. */
    public static DataMap merge(DataRecord a, DataRecord b) {
        // Built on toMap, so a null a gives just the fields of b.
        DataMap result = toMap(a);
        if (b != null) {
            for (Iterator<DocumentField> it = b.fieldIterator(); it.hasNext();) {
                result.add(it.next());
            }
        }
        return result;
    }

    /** A new DataMap with the fields of the record (a null record gives an empty one). */
    public static DataMap toMap(DataRecord record) {
        DataMap result = new DataMap();
        if (record != null) {
            for (Iterator<DocumentField> it = record.fieldIterator(); it.hasNext();) {
                result.add(it.next());
            }
        }
        return result;
    }

    /** A copy of the record, taken before it can change (change notices). */
    public static DataMap snapshot(DataRecord record) {
        // snapshot, extractKey and convert all delegate to toMap, so each one returns a full copy
        // of every field.
        return toMap(record);
    }

    /** A copy of the record as sent with a change notice (the key fields come with it). */
    public static DataMap extractKey(DataRecord record) {
        return toMap(record);
    }

    /** A copy of the record as a DataMap. */
    public static DataMap convert(DataRecord record) {
        return toMap(record);
    }

    /** A copy of the record without the named fields. */
    public static DataMap without(DataRecord record, String[] names) {
        DataMap result = toMap(record);
        for (String name : names) {
            // Each name is removed from the new map only, which leaves the source record as it
            // was.
            result.remove(name);
        }
        return result;
    }

    /** The value of the record's first IDENTIFIER field, or null when it has none. */
    public static ProductRef2 getId(DataRecord record) {
        for (Iterator<DocumentField> it = record.fieldIterator(); it.hasNext();) {
            DocumentField f = it.next();
            // Fields are checked in iterator order, so when a record has several identifier fields
            // the first one wins.
            if (f.getType() == ValueType.IDENTIFIER) {
                // The cast assumes that an IDENTIFIER field holds a ProductRef2.
                return (ProductRef2) f.getValue();
            }
        }
        return null;
    }

    /** The list held in the field, or an empty STRUCT list when the field is absent or null. */
    public static RecordList listOf(DataRecord record, String name) throws RecordException {
        if (record.hasValue(name)) {
            return record.getList(name);
        }
        return new DataList(ValueType.STRUCT);
    }

    public static RecordList toList(List<? extends DataRecord> records) {
        // The result is always a STRUCT list, even for an empty input list.
        DataList result = new DataList(ValueType.STRUCT);
        for (DataRecord r : records) {
            result.add(r);
        }
        return result;
    }

    /** Raw column value as int: numbers are truncated, text is parsed, null gives 0. */
    public static int toInt(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Number) {
            // intValue drops the fraction: 3.9 gives 3.
            return ((Number) value).intValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        } else if (value instanceof ProductRef2) {
            return IdentifierFactories.create().getIntValue((ProductRef2) value);
        }
        // Anything else goes through its trimmed text: " 42 " gives 42, while "4.2" or "abc" throw
        // NumberFormatException.
        return Integer.parseInt(value.toString().trim());
    }

    /** Raw value as identifier: an identifier as is, a number as an int identifier, null as null. */
    public static ProductRef2 toRef(Object value) {
        if (value == null || value instanceof ProductRef2) {
            return (ProductRef2) value;
        } else if (value instanceof Number) {
            // The number is cut to an int first, so 7.8 becomes the identifier of 7.
            return IdentifierFactories.create().createIntIdentifier(((Number) value).intValue());
        }
        // Text such as "12" is rejected, not parsed.
        throw new IllegalArgumentException("Nieprawid\u0142owa warto\u015b\u0107 identyfikatora: " + value);
    }

    /** Raw value in the text form read by IdentifierFactory.parse. */
    public static String toIdentifierString(Object value) {
        try {
            return IdentifierFactories.create().toIdentifierString(toRef(value));
        } catch (RecordException ex) {
            // An IllegalArgumentException from toRef passes through unchanged; only a
            // RecordException from the conversion is wrapped.
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /** The identifier that stands for "no id" (isNull() is true). */
    public static ProductRef2 getNullIdentifier() {
        return NULL_IDENTIFIER;
    }

    public static ColumnMap newColumnMap() {
        return new ColumnMap();
    }

    public static RecordCursor toCursor(DataRecord record) {
        List<DataRecord> list = new ArrayList<DataRecord>();
        if (record != null) {
            list.add(record);
        }
        // A null record gives a cursor with no records, not a null cursor.
        return new ListCursor(list);
    }

    public static RecordCursor toCursor(DataRecord[] records) {
        // Arrays.asList is fixed-size, so its contents are copied into an ArrayList that the
        // cursor owns.
        return new ListCursor(new ArrayList<DataRecord>(Arrays.asList(records)));
    }

    public static RecordCursor toCursor(List<? extends DataRecord> records) {
        return new ListCursor(new ArrayList<DataRecord>(records));
    }

    public static RecordCursor toCursor(RecordList records) {
        List<DataRecord> list = new ArrayList<DataRecord>();
        for (int i = 0; i < records.size(); i++) {
            // Each element is cast, so a RecordList holding non-records throws ClassCastException
            // here, when the cursor is made.
            list.add((DataRecord) records.get(i));
        }
        return new ListCursor(list);
    }

    /** Cursor over records held in memory. */
    private static class ListCursor implements RecordCursor {
        private List<DataRecord> records;
        /**
         * Starts at -1, before the first record; getRecord is valid only after a successful next
         * or nextRecord.
         */
        private int position = -1;

        ListCursor(List<DataRecord> records) {
            this.records = records;
        }

        @Override
        public boolean next() {
            if (position + 1 < records.size()) {
                position++;
                return true;
            }
            // Running off the end parks position at size, so later next and hasNext return false
            // and getRecord throws. With two records, the first two calls to next move to
            // positions 0 and 1; the third sets 2 and returns false.
            position = records.size();
            return false;
        }

        @Override
        public DataRecord getRecord() {
            if (position < 0 || position >= records.size()) {
                throw new IllegalStateException("Brak bie\u017c\u0105cego rekordu");
            }
            return records.get(position);
        }

        @Override
        public boolean hasNext() {
            return position + 1 < records.size();
        }

        @Override
        public DataRecord nextRecord() {
            // Unlike next(), running out throws NoSuchElementException and leaves the position
            // where it was.
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            position++;
            return records.get(position);
        }

        @Override
        public void close() {
            // Replaces the list with an empty one, so after close every move reports no record;
            // the source list is not touched.
            records = new ArrayList<DataRecord>();
            position = -1;
        }
    }

    /** The empty identifier; written by IdentifierFactory.toIdentifierString as the null type. */
    private static class NullIdentifier implements ProductRef2 {

        @Override
        public boolean isNull() {
            return true;
        }

        @Override
        public ProductRef2 copy() {
            return this;
        }

        @Override
        public int compareTo(ProductRef2 other) {
            // the empty id sorts before every other id
            return (other == null || other.isNull()) ? 0 : -1;
        }

        @Override
        public String asString() {
            return "<null>";
        }

        @Override
        public String toString() {
            return "<null>";
        }

        @Override
        public boolean equals(Object o) {
            // Equal to any ProductRef2 whose isNull is true, not only to this instance.
            return o instanceof ProductRef2 && ((ProductRef2) o).isNull();
        }

        @Override
        public int hashCode() {
            return 0;
        }
    }

    // Alias of toMap kept for its callers.
    public static DataMap toDataMap(DataRecord record) {
        return toMap(record);
    }
}
