/*
 * Backs a Swing table of documents. setRows replaces the whole row list and fires a full data
 * change, and each cell is read from the row's record under the field the column definition names.
 * Filters sit beside the rows: addFilter registers a caption and offered values per key, and
 * setFilter records or clears the choice. getChosenFilters returns the choices as a key-to-value
 * map, the shape DocumentLoader.load takes as its filters. Insertion-ordered maps keep filters and
 * choices in the order they were first added.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * The rows of a document list window in the configured columns, and its filters: for each filter
 * key a caption, the offered values (value -> shown text) and the chosen value (null: all).
 */
public class DocumentListModel extends AbstractTableModel {

    private final ListDefinition columns;
    private final Logger logger;
    private final Map<String, String> filterLabels = new LinkedHashMap<String, String>();
    private final Map<String, LinkedHashMap<String, String>> filterOptions = new LinkedHashMap<String, LinkedHashMap<String, String>>();
    private final Map<String, String> chosen = new LinkedHashMap<String, String>();
    private final List<DataRecord> rows = new ArrayList<DataRecord>();

    public DocumentListModel(ListDefinition columns, Logger logger) {
        this.columns = columns;
        this.logger = logger;
    }

    /**
     * Adding an existing key again replaces its caption and options but keeps the key's first
     * place in the order.
     */
    public void addFilter(String key, String label, LinkedHashMap<String, String> options) {
        filterLabels.put(key, label);
        filterOptions.put(key, options);
    }

    public Map<String, String> getFilterLabels() {
        return filterLabels;
    }

    public LinkedHashMap<String, String> getFilterOptions(String key) {
        // Returns null for a key that was never added.
        return filterOptions.get(key);
    }

    // null value: the filter is cleared
    public void setFilter(String key, String value) {
        if (value == null) {
            chosen.remove(key);
        } else {
            // The value is not checked against the offered options, so any string is kept as the
            // choice.
            chosen.put(key, value);
        }
    }

    public Map<String, String> getChosenFilters() {
        // A copy is handed out, so changes by the caller never alter the chosen filters.
        return new LinkedHashMap<String, String>(chosen);
    }

    public void setRows(List<DataRecord> records) {
        // The records are copied into this model's own list, so later changes to the caller's list
        // do not reach the table.
        rows.clear();
        rows.addAll(records);
        fireTableDataChanged();
    }

    public DataRecord getRecord(int row) {
        return rows.get(row);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        // Column count and captions are read from the definition on every call, so they follow it
        // without a refresh.
        return columns.list().size();
    }

    @Override
    public String getColumnName(int column) {
        return columns.list().get(column).getLabel();
    }

    @Override
    public Object getValueAt(int row, int column) {
        DataRecord r = rows.get(row);
        String field = columns.list().get(column).getData();
        try {
            // A record without the column's field gives an empty cell. A RecordException is logged
            // as a warning under the field name and also gives an empty cell, so one bad value
            // does not stop the other cells from being read.
            return r.hasField(field) ? r.getValue(field) : null;
        } catch (RecordException e) {
            logger.log(java.util.logging.Level.WARNING, field, e);
            return null;
        }
    }
}
