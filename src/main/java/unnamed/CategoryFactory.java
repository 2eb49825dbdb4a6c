package unnamed;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Builds the views of the categories.
 */
public final class CategoryFactory {

    private CategoryFactory() {
    }

    // Two columns: the name (0) and the value as text (1).
    public static TableModel createTableModel(final CategoryTable table) {
        return new AbstractTableModel() {
            @Override
            public int getRowCount() {
                return table.getRowCount();
            }

            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public Object getValueAt(int row, int column) {
                return column == 0 ? table.getName(row) : table.getValue(row);
            }
        };
    }
}
