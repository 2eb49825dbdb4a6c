/*
 * Growable list of untyped values that also reports the element type given at construction. Every
 * operation delegates to an ArrayList, so a bad index throws IndexOutOfBoundsException.
 */
package unnamed;

import java.util.ArrayList;

public class DataList implements RecordList {
    /**
     * Only reported by getElementType; add and set store values without checking them against it.
     */
    private final ValueType elementType;
    private final ArrayList<Object> items = new ArrayList<Object>();

    public DataList(ValueType elementType) {
        this.elementType = elementType;
    }

    @Override
    public Object get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(Object value) {
        items.add(value);
    }

    @Override
    public void set(int index, Object value) {
        items.set(index, value);
    }

    @Override
    public ValueType getElementType() {
        return elementType;
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
