/*
 * Immutable pair of a column's slot in the row array and its value type; toString gives index, a
 * colon, then the type.
 */
package unnamed;

/**
 * One column of a layout: its position in the row array and its value kind.
 */
public class ColumnDef {
    private final int index;
    private final ValueType type;

    public ColumnDef(int index, ValueType type) {
        this.index = index;
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public ValueType getType() {
        return type;
    }

    @Override
    public String toString() {
        return index + ":" + type;
    }
}
