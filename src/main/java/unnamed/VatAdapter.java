/*
 * Presents the editor's invoice as a four-column Swing table model. The row count is the size of
 * the gross-by-rate map. Each cell is read from rows(), which rebuilds the whole list from the
 * gross and tax maps on every call, so the table always shows the invoice's current totals.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

// The VAT summary of an invoice editor as a table: rate, net, VAT and gross by VAT rate.
class VatAdapter extends AbstractTableModel implements TableAdapter {

    private static final String[] COLUMNS = {"Stawka", "Netto", "VAT", "Brutto"};

    final InvoiceEditorImpl editor;
    final ItemLine customers;
    final CustomerRecordFactory records;

    VatAdapter(InvoiceEditorImpl editor, ItemLine customers, CustomerRecordFactory records) {
        this.editor = editor;
        this.customers = customers;
        this.records = records;
    }

    private List<Amount[]> rows() {
        List<Amount[]> rows = new ArrayList<Amount[]>();
        Map<Amount, Amount> tax = editor.invoice.getTaxByRate();
        for (Map.Entry<Amount, Amount> gross : editor.invoice.getGrossByRate().entrySet()) {
            Amount vat = tax.get(gross.getKey());
            // Net is derived rather than stored: it is gross minus the VAT of the same rate. For
            // example, gross 123.00 with VAT 23.00 at rate 23 gives net 100.00.
            rows.add(new Amount[] {gross.getKey(), gross.getValue().subtract(vat), vat, gross.getValue()});
        }
        return rows;
    }

    @Override
    public int getRowCount() {
        return editor.invoice.getGrossByRate().size();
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
        // Rows follow the iteration order of the gross map, the same map that getRowCount sizes.
        // Row indices therefore match only while the invoice does not change between the two
        // calls.
        return rows().get(row)[column];
    }
}
