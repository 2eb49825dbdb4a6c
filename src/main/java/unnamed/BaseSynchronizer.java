/*
 * Uses a CardLayout whose first card, "list", holds a single-selection table over an in-memory row
 * list. setRows replaces the rows and notifies the table, and each show() adds a view as a new
 * card and brings it to the front. The table model reads column labels and field names from the
 * ListDefinition on every call, while cells come straight from the records by field name.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

/**
 * A document list window: a table of records in the configured columns, and the document views
 * opened from it, shown one at a time over the list.
 */
public class BaseSynchronizer extends JPanel implements ListOwner, DocumentDialog {

    private static final String LIST = "list";

    private final ListDefinition columns;
    private final List<DataRecord> rows = new ArrayList<DataRecord>();
    private final JTable table;
    private final CardLayout cards = new CardLayout();
    private final List<View> views = new ArrayList<View>();

    public BaseSynchronizer(ListDefinition columns) {
        this.columns = columns;
        setLayout(cards);
        // No sorter is installed, so table row n is rows.get(n), which getRefAt and selectRow rely
        // on.
        table = new JTable(new AbstractTableModel() {
            @Override
            public int getRowCount() {
                return rows.size();
            }

            @Override
            public int getColumnCount() {
                return BaseSynchronizer.this.columns.list().size();
            }

            @Override
            public String getColumnName(int column) {
                return BaseSynchronizer.this.columns.list().get(column).getLabel();
            }

            @Override
            public Object getValueAt(int row, int column) {
                DataRecord r = rows.get(row);
                String field = BaseSynchronizer.this.columns.list().get(column).getData();
                // A field the record lacks shows as an empty cell instead of raising an error.
                return r.hasField(field) ? r.getValue(field) : null;
            }
        });
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel list = new JPanel(new BorderLayout());
        list.add(new JScrollPane(table), BorderLayout.CENTER);
        add(list, LIST);
    }

    public void setRows(List<DataRecord> records) {
        // The rows are copied into this list, so later changes to the caller's list do not reach
        // the table. The event that follows makes the table re-read the row count and every cell.
        rows.clear();
        rows.addAll(records);
        ((AbstractTableModel) table.getModel()).fireTableDataChanged();
    }

    @Override
    public ProductRef2 getRefAt(int row, String column) {
        // row indexes the row list directly; an index out of range throws
        // IndexOutOfBoundsException.
        return rows.get(row).getRef(column);
    }

    public int getCount() {
        return rows.size();
    }

    public void selectRow(int row) {
        table.getSelectionModel().setSelectionInterval(row, row);
    }

    // shows the view over the list
    @Override
    public void show(View view, boolean modal) {
        views.add(view);
        // Card names are view1, view2 and so on, taken from the list size after adding, so every
        // call adds a new card and shows the newest. Earlier views stay in the panel.
        add(view.getComponent(), "view" + views.size());
        cards.show(this, "view" + views.size());
    }

    public void showInput(InputDialog input, boolean modal) {
        show(input, modal);
    }

    public void showError(String title, String message) {
        AppSettings.showError(title, message);
    }

    @Override
    public void showMessage(String title, String message) {
        AppSettings.showMessage(title, message);
    }
}
