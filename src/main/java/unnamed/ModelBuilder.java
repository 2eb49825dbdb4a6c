/*
 * Adapts a ModelSource to a Swing table model by forwarding row count, column count and cell
 * values unchanged.
 */
package unnamed;

import javax.swing.table.AbstractTableModel;

/**
 * Swing table model over a ModelSource.
 */
public class ModelBuilder extends AbstractTableModel {

    private final ModelSource source;

    /**
     * AbstractTableModel supplies listener handling; this class fires no table events itself.
     */
    public ModelBuilder(ModelSource source) {
        this.source = source;
    }

    @Override
    public int getRowCount() {
        return source.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return source.getColumnCount();
    }

    @Override
    public Object getValueAt(int row, int column) {
        return source.getValueAt(row, column);
    }
}
