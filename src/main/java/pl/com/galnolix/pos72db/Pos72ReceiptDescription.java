/*
 * Keeps the texts of a receipt in ReceiptDescription, one row per PosId, ReceiptId, DescType and
 * Ordinal, with no generated column. Single-row reads take the row with the lowest Ordinal, while
 * loadTexts joins all rows of each type. writeDescription replaces a type by deleting all its rows
 * and inserting one, using one connection and closing it at the end when asked. The static finders
 * search by type and text, or by receipt and type, and findByTransaction maps a type-46 text back
 * to its receipt ids.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One ReceiptDescription row: a typed text (DescType) of a receipt (PosId, ReceiptId). A long text
 * may span several rows of one type, numbered by Ordinal from 0.
 */
public class Pos72ReceiptDescription extends ReceiptRow {

    public Pos72ReceiptDescription() {
        // The key has four columns and no generated id. Ordinal starts at 0, so a row inserted
        // without setOrdinal is the first part of its type.
        super("ReceiptDescription", null, "PosId", "ReceiptId", "DescType", "Ordinal");
        set("Ordinal", Integer.valueOf(0));
    }

    /** The description type (DescType). */
    public void setType(Integer value) {
        set("DescType", value);
    }

    public Integer getType() {
        return getInt("DescType");
    }

    public void setOrdinal(Integer value) {
        set("Ordinal", value);
    }

    public Integer getOrdinal() {
        return getInt("Ordinal");
    }

    /** The text (Description). */
    public void setValue(String value) {
        set("Description", value);
    }

    public String getValue() {
        return getStr("Description");
    }

    /** Writes the row: updates the row of the same key, or inserts it. */
    public void save(DbConnection3 conn, String user, boolean close, String[] nullColumns) throws DbException {
        saveRow(conn, close);
    }

    public void insert(DbConnection3 conn, String user, boolean close, String[] nullColumns) throws DbException {
        insertRow(conn, close);
    }

    /**
     * Reads the text of the set type (its first row by Ordinal); when there is none the value
     * becomes empty (buildReceipt tests its length) and false is returned.
     */
    public boolean select(DbConnection3 conn, boolean close) throws DbException {
        // PosId, ReceiptId and type must be set before the call, since they are unboxed here. Only
        // the first row's text is taken, so a text split over Ordinals 0 and 1 comes back as its
        // first part only; loadTexts joins the parts.
        Pos72ReceiptDescription r = load(conn, getPosId().intValue(), getReceiptId().intValue(), getType().intValue(), close);
        setValue(r == null ? "" : r.getValue());
        return r != null;
    }

    /** As select: reads the text of the set POS, receipt and type. */
    public boolean load(DbConnection3 conn, boolean close) throws DbException {
        return select(conn, close);
    }

    /** The first row of the type, or null. */
    public static Pos72ReceiptDescription load(DbConnection3 conn, int posId, int receiptId, int descType, boolean close)
            throws DbException {
        ArrayList<QueryParam2> params = keyParams(posId, receiptId);
        params.add(NamedQueryParams.param("dDescType", Integer.valueOf(descType)));
        // Sorting by Ordinal makes element 0 the lowest-numbered row of the type.
        ArrayList<Pos72ReceiptDescription> list = readAll(conn, "SELECT * FROM ReceiptDescription WHERE PosId=:dPosId"
                + " AND ReceiptId=:dReceiptId AND DescType=:dDescType ORDER BY Ordinal", params, Pos72ReceiptDescription::new, close);
        return list.isEmpty() ? null : list.get(0);
    }

    /** All texts of the receipt by type; the rows of one type joined in Ordinal order. */
    public static HashMap<Integer, String> loadTexts(DbConnection3 conn, int posId, int receiptId, boolean close)
            throws DbException {
        HashMap<Integer, String> texts = new HashMap<Integer, String>();
        // Sorting by DescType then Ordinal lets each type's parts be appended in order. Example:
        // type 5 with Ordinal 0 "ab" and Ordinal 1 "cd" gives 5 → "abcd". A null Description
        // counts as empty, so a type whose rows are all null maps to "".
        for (Pos72ReceiptDescription d : readAll(conn, "SELECT * FROM ReceiptDescription WHERE PosId=:dPosId"
                + " AND ReceiptId=:dReceiptId ORDER BY DescType, Ordinal", keyParams(posId, receiptId),
                Pos72ReceiptDescription::new, close)) {
            String before = texts.get(d.getType());
            String v = d.getValue() == null ? "" : d.getValue();
            texts.put(d.getType(), before == null ? v : before + v);
        }
        return texts;
    }

    /** Deletes all rows of the type. */
    public static void delete(DbConnection3 conn, int posId, int receiptId, int descType, boolean close) throws DbException {
        ArrayList<QueryParam2> params = keyParams(posId, receiptId);
        params.add(NamedQueryParams.param("dDescType", Integer.valueOf(descType)));
        NamedQueryParams.execute(conn, "DELETE FROM ReceiptDescription WHERE PosId=:dPosId AND ReceiptId=:dReceiptId"
                + " AND DescType=:dDescType", params, "", close);
    }

    /** Replaces the text of the type by one row. */
    public static void writeDescription(DbConnection3 conn, int posId, int receiptId, String text, int descType,
            boolean close) throws DbException {
        try {
            // Deleting first removes every Ordinal of the type, so no continuation row left from
            // an older, longer text can be joined onto the new one by loadTexts. Both statements
            // get false, so the connection is closed only once, in finally.
            delete(conn, posId, receiptId, descType, false);
            Pos72ReceiptDescription d = new Pos72ReceiptDescription();
            d.setPosId(Integer.valueOf(posId));
            d.setReceiptId(Integer.valueOf(receiptId));
            d.setType(Integer.valueOf(descType));
            d.setValue(text);
            // The new row keeps Ordinal 0 from the constructor, so the whole text goes into a
            // single row.
            d.insertRow(conn, false);
        } finally {
            if (close) {
                conn.close();
            }
        }
    }

    /** The rows of the type whose text equals value. */
    public static List<Pos72ReceiptDescription> findByType(DbConnection3 conn, int descType, String value) throws DbException {
        // Searches across all receipts and never closes the connection.
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("dDescType", Integer.valueOf(descType)));
        params.add(NamedQueryParams.param("dDescription", value));
        return readAll(conn, "SELECT * FROM ReceiptDescription WHERE DescType=:dDescType AND Description=:dDescription"
                + " ORDER BY PosId, ReceiptId, Ordinal", params, Pos72ReceiptDescription::new, false);
    }

    /** The rows of the type of one receipt, by Ordinal. */
    public static List<Pos72ReceiptDescription> findAllByType(DbConnection3 conn, int posId, int receiptId, int descType) throws DbException {
        ArrayList<QueryParam2> params = keyParams(posId, receiptId);
        params.add(NamedQueryParams.param("dDescType", Integer.valueOf(descType)));
        // Unlike load, returns every row of the type, in Ordinal order, and leaves the connection
        // open.
        return readAll(conn, "SELECT * FROM ReceiptDescription WHERE PosId=:dPosId AND ReceiptId=:dReceiptId"
                + " AND DescType=:dDescType ORDER BY Ordinal", params, Pos72ReceiptDescription::new, false);
    }

    /** {PosId, ReceiptId} of the receipt whose transaction UUID (type 46) is uuid, or null. */
    public static int[] findByTransaction(DbConnection3 conn, String uuid, boolean close) throws DbException {
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("dDescription", uuid));
        DataRecord r = NamedQueryParams.querySingle(conn, "SELECT PosId, ReceiptId FROM ReceiptDescription"
                + " WHERE DescType=46 AND Description=:dDescription", params, null, close);
        // A null record means no receipt has that UUID.
        if (r == null) {
            return null;
        }
        Pos72ReceiptDescription d = new Pos72ReceiptDescription();
        // fill copies the selected PosId and ReceiptId into a scratch entity so its typed getters
        // can unbox them.
        d.fill(r);
        return new int[] {d.getPosId().intValue(), d.getReceiptId().intValue()};
    }

    private static ArrayList<QueryParam2> keyParams(int posId, int receiptId) {
        // These names, dPosId and dReceiptId, are the ones the SQL in this class binds.
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("dPosId", Integer.valueOf(posId)));
        params.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(receiptId)));
        return params;
    }

    // The name PosPremiumController sets the PosId by.
    public void setItemId(int value) {
        setPosId(Integer.valueOf(value));
    }
}
