/*
 * Writes and reads ReceiptItemIndex rows, each keyed by PosId, ReceiptId, ReceiptItemId, Type and
 * Ordinal. The setters fill the key and the ItemIndex text, and save stores the row.
 * loadForReceipt gathers one receipt's stock-quantity texts into a map by item.
 */
package pl.com.galnolix.pos72db;

import java.util.HashMap;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;
import unnamed.RecordCursor;

/**
 * One ReceiptItemIndex row written for a receipt item: a typed value (type 23 = the stock quantity
 * at the sale, 25 = split payment, 26 = bulk pack quantity) numbered by Ordinal.
 */
public class StockMovement extends RowEntity {

    /** The ReceiptItemIndex type of the stock quantity at the sale. */
    public static final int STOCK_QUANTITY = 23;

    public StockMovement() {
        // The five columns after null form the row key, so all of them must be set before save.
        super("ReceiptItemIndex", null, "PosId", "ReceiptId", "ReceiptItemId", "Type", "Ordinal");
    }

    public void setSiteId(Integer value) {
        set("PosId", value);
    }

    public void setReceiptId(Integer value) {
        set("ReceiptId", value);
    }

    public void setItemId(Integer value) {
        set("ReceiptItemId", value);
    }

    /**
     * Ordinal numbers several values of the same item and type; loadForReceipt reads them in that
     * order.
     */
    public void setIndex(int value) {
        set("Ordinal", Integer.valueOf(value));
    }

    public void setType(int value) {
        set("Type", Integer.valueOf(value));
    }

    /**
     * The value is stored as text in ItemIndex, whatever the type.
     */
    public void setValue(String value) {
        set("ItemIndex", value);
    }

    /** With checkExisting the row of the same key is updated when it exists; otherwise it is inserted. */
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        saveOrInsert(checkExisting, conn, close);
    }

    /** The stock quantities (type 23 texts) of the receipt's items by ReceiptItemId. */
    public static HashMap<Integer, String> loadForReceipt(DbConnection3 conn, int posId, int receiptId, boolean close)
            throws DbException {
        java.util.ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("PosId", Integer.valueOf(posId)));
        params.add(NamedQueryParams.param("ReceiptId", Integer.valueOf(receiptId)));
        // Only type 23 rows are read, so the split-payment and pack rows of the same receipt are
        // left out.
        params.add(NamedQueryParams.param("Type", Integer.valueOf(STOCK_QUANTITY)));
        HashMap<Integer, String> result = new HashMap<Integer, String>();
        RecordCursor c = NamedQueryParams.query(conn, "SELECT ReceiptItemId, ItemIndex FROM ReceiptItemIndex"
                + " WHERE PosId=:PosId AND ReceiptId=:ReceiptId AND Type=:Type ORDER BY Ordinal", params, null, close);
        try {
            while (c.next()) {
                DataRecord r = c.getRecord();
                Object id = valueOf(r, "ReceiptItemId");
                Object v = valueOf(r, "ItemIndex");
                // Rows come sorted by Ordinal and a key already present is not replaced, so each
                // item keeps its lowest-Ordinal value. For example, item 3 with Ordinal 0 "5" and
                // Ordinal 1 "7" maps to "5". A null ReceiptItemId is skipped, and an id whose text
                // is not an integer throws NumberFormatException.
                if (id != null && !result.containsKey(Integer.valueOf(id.toString()))) {
                    result.put(Integer.valueOf(id.toString()), v == null ? null : v.toString());
                }
            }
        } finally {
            // The cursor is closed even when reading throws.
            c.close();
        }
        return result;
    }
}
