/*
 * Swing table model over the invoice lines of an editor, with one row per invoice item. The row
 * count and every cell are read from editor.invoice on each call, and nothing is cached. As with
 * any AbstractTableModel, table change events must still be fired for a JTable to repaint.
 */
package unnamed;

import javax.swing.table.AbstractTableModel;

// The lines of an invoice editor as a table: product, quantity, unit price, value, VAT.
class ItemsAdapter extends AbstractTableModel implements TableAdapter {

    /**
     * Polish captions; the array length also sets the column count.
     */
    private static final String[] COLUMNS = {"Towar", "Ilo\u015b\u0107", "Cena", "Warto\u015b\u0107", "VAT"};

    final InvoiceEditorImpl editor;
    final ItemLine customers;
    final CustomerRecordFactory records;

    ItemsAdapter(InvoiceEditorImpl editor, ItemLine customers, CustomerRecordFactory records) {
        this.editor = editor;
        this.customers = customers;
        this.records = records;
    }

    @Override
    public int getRowCount() {
        return editor.invoice.getItemCount();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        ReceiptItem line = editor.invoice.getItem(row);
        switch (column) {
        case 0:
            // A line with no product object shows the string form of its product id instead.
            return line.getProduct() != null ? line.getProduct().getName() : String.valueOf(line.getProductId());
        case 1:
            return line.getQuantity();
        case 2:
            return line.getUnitPrice();
        case 3:
            return line.getValue();
        // Any column index past 3 falls through to the tax symbol.
        default:
            return line.getTaxSymbol();
        }
    }
}
