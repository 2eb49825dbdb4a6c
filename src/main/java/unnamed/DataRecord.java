/*
 * Declares a record of named fields with typed getters and setters, plus short aliases as default
 * methods that forward to them. Getters throw RecordException both for a missing field and for an
 * unconvertible value. When a field is optional, check hasField or hasValue first. Each put
 * overload fixes the field's kind, while the Object overload picks the kind from the value's
 * class.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

/**
 * Named, typed fields of one record. Field names are matched ignoring case. The typed getters
 * convert the stored value where that is sensible and throw RecordException for a missing field or
 * a value that does not convert.
 */
public interface DataRecord {

    String getString(String name) throws RecordException;

    Integer getInteger(String name) throws RecordException;

    BigDecimal getDecimal(String name) throws RecordException;

    Amount getAmount(String name) throws RecordException;

    ProductRef2 getRef(String name) throws RecordException;

    Date getDate(String name) throws RecordException;

    Boolean getBoolean(String name) throws RecordException;

    RecordList getList(String name) throws RecordException;

    DataRecord getRecord(String name) throws RecordException;

    Object getValue(String name) throws RecordException;

    ValueType getType(String name) throws RecordException;

    boolean hasField(String name);

    /** The field exists and its value is not null. */
    boolean hasValue(String name);

    // One-line aliases kept for their many callers.
    default boolean has(String name) {
        return hasField(name);
    }

    default Integer getInt(String name) throws RecordException {
        return getInteger(name);
    }

    default ProductRef2 getId(String name) throws RecordException {
        return getRef(name);
    }

    default BigDecimal getBigDecimal(String name) throws RecordException {
        return getDecimal(name);
    }

    /**
     * The negation of hasField: a field that is present with a null value does not count as
     * missing.
     */
    default boolean isMissing(String name) {
        return !hasField(name);
    }

    Iterator<DocumentField> fieldIterator();

    /** Stores a value, its kind taken from its class (null: STRING). */
    void put(String name, Object value);

    void put(String name, String value);

    void put(String name, Integer value);

    void put(String name, BigDecimal value);

    void put(String name, Boolean value);

    void put(String name, Date value);

    void put(String name, ProductRef2 value);

    void put(String name, DataRecord value);

    void put(String name, RecordList value);
}
