package pl.com.galnolix.pos72db;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * One GastroElement row: a component (Ordinal) of a gastro set product.
 */
public class GastroElementWriter extends RowEntity {

    static final String[] COLUMNS = {"GastroSetProductId", "Ordinal", "GastroElementOrdinal", "WyliczenieCeny"};

    public GastroElementWriter() {
        super("GastroElement", null, "GastroSetProductId", "Ordinal");
    }

    // A component with the GastroElement columns the record has.
    public GastroElementWriter(DataRecord record) {
        this();
        setColumns(this, record, COLUMNS);
    }

    // Sets the columns the record has; ids and ordinals as integers (callers pass them as decimals too).
    static void setColumns(RowEntity row, DataRecord record, String[] columns) {
        for (String c : columns) {
            if (record.hasField(c)) {
                Object v = valueOf(record, c);
                boolean decimal = c.equals("Price") || c.equals("Quantity");
                row.set(c, v instanceof Number && !decimal ? Integer.valueOf(((Number) v).intValue()) : v);
            }
        }
    }

    // Inserts the row (insert) or updates it, or inserts it when missing.
    public void save(boolean insert, DbConnection3 conn, boolean close) throws DbException {
        if (insert) {
            insertRow(conn, close);
        } else {
            saveRow(conn, close);
        }
    }
}
