package pl.com.galnolix.pos72db;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * One GastroElementList row: a product (ListOrdinal) offered in a component (Ordinal) of a gastro set.
 */
public class GastroElementListWriter extends RowEntity {

    static final String[] COLUMNS = {"GastroSetProductId", "Ordinal", "ListOrdinal", "ElementProductId", "IsDefault",
        "IsPriceFromProduct", "Price", "Quantity"};

    public GastroElementListWriter() {
        super("GastroElementList", null, "GastroSetProductId", "Ordinal", "ListOrdinal");
    }

    // A list entry with the GastroElementList columns the record has.
    public GastroElementListWriter(DataRecord record) {
        this();
        GastroElementWriter.setColumns(this, record, COLUMNS);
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
