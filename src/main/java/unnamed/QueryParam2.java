/*
 * An immutable parameter; its constructor is package-private, so it can only be built inside the
 * package.
 */
package unnamed;

// One statement parameter: a 1-based position for `?` or a name for `:Name`, and its value.
public class QueryParam2 {
    private final int index;
    private final String name;
    private final Object value;
    private final SqlType type;

    QueryParam2(int index, String name, Object value, SqlType type) {
        this.index = index;
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public SqlType getType() {
        return type;
    }

    @Override
    public String toString() {
        // A name takes precedence over the index: index 2 with value 5 prints ?2=5, and name Id
        // with value 5 prints :Id=5.
        return (name != null ? ":" + name : "?" + index) + "=" + value;
    }
}
