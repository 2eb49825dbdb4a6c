/*
 * An ordered, growable list of columns. list returns the internal list itself, so changes made
 * through it change the definition.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a document list, in order.
 */
public class ListDefinition {

    private final List<ListEntry> entries = new ArrayList<ListEntry>();

    public void add(ListEntry entry) {
        entries.add(entry);
    }

    public List<ListEntry> list() {
        return entries;
    }
}
