/*
 * An immutable triple of name, value and kind; getValue returns the value as stored, so callers
 * such as RecordView test its class with instanceof, and toString gives "Qty=3" or "Qty=null".
 */
package unnamed;

/**
 * One field of a record: name, value and value kind (the kind is known even for a null value).
 */
public class DocumentField {
    private final String name;
    private final Object value;
    private final ValueType type;

    public DocumentField(String name, Object value, ValueType type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public ValueType getType() {
        return type;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
