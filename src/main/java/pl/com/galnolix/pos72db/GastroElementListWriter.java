/*
 * Maps one GastroElementList row on RowEntity, keyed by set product, component ordinal and list
 * ordinal. readByElement sets the first two key columns on a blank writer and lets selectRows
 * fetch the matching rows. Each row is then copied into a new writer stored under its ListOrdinal.
 * Copying columns from a record is shared with GastroElementWriter.setColumns.
 */
package pl.com.galnolix.pos72db;

import java.util.HashMap;

import unnamed.Amount;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * One GastroElementList row: a product (ListOrdinal) offered in a component (Ordinal) of a gastro set.
 */
public class GastroElementListWriter extends RowEntity {

    /**
     * The columns the record constructor copies; a column the record lacks is left unset.
     */
    static final String[] COLUMNS = {"GastroSetProductId", "Ordinal", "ListOrdinal", "ElementProductId", "IsDefault",
        "IsPriceFromProduct", "Price", "Quantity"};

    public GastroElementListWriter() {
        super("GastroElementList", null, "GastroSetProductId", "Ordinal", "ListOrdinal");
    }

    // A list entry with the GastroElementList columns the record has.
    public GastroElementListWriter(DataRecord record) {
        this();
        // Ids and ordinals given as any Number become Integer, while Price and Quantity keep the
        // type they had.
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

    // The list entries of one component by ListOrdinal.
    public static HashMap<Integer, GastroElementListWriter> readByElement(DbConnection3 conn, int productId, int elementId, boolean close) throws DbException {
        GastroElementListWriter e = new GastroElementListWriter();
        e.setProductId(productId);
        e.setElementId(elementId);
        e.selectRows(conn, close, "ListOrdinal", "GastroSetProductId", "Ordinal");
        HashMap<Integer, GastroElementListWriter> map = new HashMap<Integer, GastroElementListWriter>();
        // e then works as a cursor: next advances to a row and toRecord gives that row.
        while (e.next()) {
            GastroElementListWriter row = new GastroElementListWriter(e.toRecord());
            // Every row needs a ListOrdinal. A repeated ListOrdinal keeps only the row read last,
            // and the HashMap keeps no order.
            map.put(row.getInt("ListOrdinal"), row);
        }
        return map;
    }

    public static void delete(DbConnection3 conn, int productId, int elementId, int ordinal, boolean close) throws DbException {
        GastroElementListWriter e = new GastroElementListWriter();
        e.setProductId(productId);
        e.setElementId(elementId);
        // Sets the full three-column key before deleteRow.
        e.setOrdinal(Integer.valueOf(ordinal));
        e.deleteRow(conn, close);
    }

    public void setProductId(int id) { set("GastroSetProductId", Integer.valueOf(id)); }

    public void setElementId(int id) { set("Ordinal", Integer.valueOf(id)); }

    public void setOrdinal(Integer ordinal) { set("ListOrdinal", ordinal); }

    public int getOrdinal() { return getInt("ListOrdinal").intValue(); }

    public void setDefault(Integer isDefault) { set("IsDefault", isDefault); }

    public void setPriceFromProduct(Integer fromProduct) { set("IsPriceFromProduct", fromProduct); }

    /**
     * Stored as BigDecimal; a null amount is stored as null.
     */
    public void setPrice(Amount price) { set("Price", price == null ? null : price.toBigDecimal()); }

    public void setQuantity(Amount quantity) { set("Quantity", quantity == null ? null : quantity.toBigDecimal()); }

    public void setElementProductId(int productId) { set("ElementProductId", Integer.valueOf(productId)); }
}
