/*
 * Immutable column description that pairs the record field a column shows with its caption.
 */
package unnamed;

/**
 * One column of a document list: the record field it shows (its data) and its caption.
 */
public class ListEntry {

    private final String data;
    private final String label;

    public ListEntry(String data, String label) {
        this.data = data;
        this.label = label;
    }

    public String getData() {
        return data;
    }

    public String getLabel() {
        return label;
    }
}
