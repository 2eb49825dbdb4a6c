/*
 * Maps one GastroElement row, a component of a set product keyed by GastroSetProductId and
 * Ordinal, on RowEntity. setColumns copies whichever listed columns a record has and is also used
 * by GastroElementListWriter. readByProductId and delete build a writer with key values set, then
 * leave the query or the delete to the RowEntity base. The Amount setters store BigDecimal values.
 */
package pl.com.galnolix.pos72db;

import java.util.HashMap;

import unnamed.Amount;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * One GastroElement row: a component (Ordinal) of a gastro set product.
 */
public class GastroElementWriter extends RowEntity {

    static final String[] COLUMNS = {"GastroSetProductId", "Ordinal", "GastroElementOrdinal", "WyliczenieCeny", "Name",
        "Price", "Quantity", "SelectionMode", "DifferentPrices"};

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
        // Example: a record with Ordinal 2.0 as a decimal and Price 3.50 sets Ordinal to the
        // Integer 2 and keeps Price as 3.50. A value such as 2.7 is truncated to 2.
        for (String c : columns) {
            if (record.hasField(c)) {
                Object v = valueOf(record, c);
                // Only Price and Quantity keep their fractions. Every other Number column,
                // IsDefault and DifferentPrices included, becomes Integer.
                boolean decimal = c.equals("Price") || c.equals("Quantity");
                // Values that are not Numbers, null included, are set unchanged.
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

    // The components of a set product by element id (Ordinal).
    public static HashMap<Integer, GastroElementWriter> readByProductId(DbConnection3 conn, int productId, boolean close) throws DbException {
        GastroElementWriter e = new GastroElementWriter();
        e.setProductId(productId);
        // Only the product id is set, so the read covers every component of that product.
        e.selectRows(conn, close, "Ordinal", "GastroSetProductId");
        HashMap<Integer, GastroElementWriter> map = new HashMap<Integer, GastroElementWriter>();
        while (e.next()) {
            GastroElementWriter row = new GastroElementWriter(e.toRecord());
            // Keyed by Ordinal, so the map holds one writer per component and keeps no order.
            map.put(row.getInt("Ordinal"), row);
        }
        return map;
    }

    public static void delete(DbConnection3 conn, int productId, int elementId, boolean close) throws DbException {
        GastroElementWriter e = new GastroElementWriter();
        e.setProductId(productId);
        e.setElementId(elementId);
        // Both key columns of this table, product and element id, are set before deleteRow.
        e.deleteRow(conn, close);
    }

    public void setProductId(int id) { set("GastroSetProductId", Integer.valueOf(id)); }

    public void setElementId(int id) { set("Ordinal", Integer.valueOf(id)); }

    public void setOrdinal(Integer ordinal) { set("GastroElementOrdinal", ordinal); }

    public void setName(String name) { set("Name", name); }

    public void setQuantity(Amount quantity) { set("Quantity", quantity == null ? null : quantity.toBigDecimal()); }

    public void setPrice(Amount price) { set("Price", price == null ? null : price.toBigDecimal()); }

    // 0 many and required, 1 one optional, 2 one required, 3 many optional
    public void setSelectionMode(int mode) { set("SelectionMode", Integer.valueOf(mode)); }

    public void setDifferentPrices(Integer differentPrices) { set("DifferentPrices", differentPrices); }

    public void setPriceCalculation(Integer calculation) { set("WyliczenieCeny", calculation); }
}
