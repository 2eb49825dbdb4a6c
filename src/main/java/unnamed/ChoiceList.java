/*
 * Keeps enum values and their labels in two parallel lists, so index i shows label i and
 * getValue(i) gives the value behind it; each add fires an event so an attached list or combo box
 * shows the new entry.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * Choices of an enum for a list or combo box: each value with its shown label.
 */
public class ChoiceList<T extends Enum<T>> extends AbstractListModel<String> {

    private final Class<T> type;
    private final List<T> values = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();

    public ChoiceList(Class<T> type) {
        this.type = type;
    }

    public void add(T value, String label) {
        // type.cast throws ClassCastException for a raw-typed caller's wrong value before either
        // list changes, so both lists keep the same length.
        values.add(type.cast(value));
        labels.add(label);
        // The new entry is always last: after two adds it is index 1, and the event covers 1 to 1.
        fireIntervalAdded(this, values.size() - 1, values.size() - 1);
    }

    public T getValue(int index) {
        return values.get(index);
    }

    @Override
    public int getSize() {
        return values.size();
    }

    @Override
    public String getElementAt(int index) {
        return labels.get(index);
    }
}
