/*
 * An index-based list whose element kind is reported by getElementType rather than by a type
 * parameter.
 */
package unnamed;

/**
 * Ordered list of values of one kind (records for STRUCT, lists for TABLE, plain values
 * otherwise).
 */
public interface RecordList {

    Object get(int index);

    int size();

    void add(Object value);

    void set(int index, Object value);

    ValueType getElementType();
}
