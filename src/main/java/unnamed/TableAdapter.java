package unnamed;

import javax.swing.table.TableModel;

// The rows of an invoice editor (its items or its VAT summary) as a Swing table.
public interface TableAdapter extends TableModel {
}
