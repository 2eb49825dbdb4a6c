/*
 * refresh reloads; the other three give the size and cells of the result.
 */
package unnamed;

/**
 * Rows of a cached model, shown as a table.
 */
public interface ModelSource {

    void refresh();

    int getRowCount();

    int getColumnCount();

    Object getValueAt(int row, int column);
}
