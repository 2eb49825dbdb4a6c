/*
 * Static factories for category views. One gives a read-only two-column Swing table model backed
 * by a CategoryTable, the other a CategoryList built from a category record. The table model asks
 * the table on every call, so it reflects later changes. The list copies its values once, when it
 * is created.
 */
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
                // Fixed at two, and any column other than 0 yields the value.
                return 2;
            }

            @Override
            public Object getValueAt(int row, int column) {
                return column == 0 ? table.getName(row) : table.getValue(row);
            }
        };
    }

    // A category record (Name, and its values in CategoryValues: CategoryValueId, Name) as a CategoryList.
    public static CategoryList create(DataRecord category) {
        // Name and each value's fields are read without presence checks, unlike CategoryValues.
        final String name = category.getString("Name");
        final java.util.ArrayList<CategoryList.Value> values = new java.util.ArrayList<CategoryList.Value>();
        // A record without CategoryValues gives a list of size 0.
        if (category.hasValue("CategoryValues")) {
            RecordList list = category.getList("CategoryValues");
            for (int i = 0; i < list.size(); i++) {
                // Each element is cast to DataRecord; two values give a list of size 2 whose
                // get(1) returns the second.
                final DataRecord value = (DataRecord) list.get(i);
                final ProductRef2 ref = value.getRef("CategoryValueId");
                final String valueName = value.getString("Name");
                // The ref and name are captured now, so later changes to the record are not seen.
                values.add(new CategoryList.Value() {
                    @Override
                    public ProductRef2 getRef() {
                        return ref;
                    }

                    @Override
                    public String getName() {
                        return valueName;
                    }
                });
            }
        }
        return new CategoryList() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public int size() {
                return values.size();
            }

            @Override
            public Value get(int index) {
                return values.get(index);
            }
        };
    }
}
