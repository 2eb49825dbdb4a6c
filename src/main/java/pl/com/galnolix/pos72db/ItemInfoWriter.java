/*
 * Stores and reads typed texts of receipt items in ReceiptItemIndex, keyed by PosId, ReceiptId,
 * ReceiptItemId and Type, cutting each text into chunks of at most PART characters numbered by
 * Ordinal. Reads join the chunks back in Ordinal order, so a text reads the same however it was
 * cut. writeItemInfo replaces a text by deleting its rows and then appending through writeInfo.
 * The ProductRef2 overloads first turn references into int ids through an IdentifierFactory. WHERE
 * and params() must use the same parameter names, and every method closes the connection only when
 * asked.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordUtils;

/**
 * Typed texts of one receipt item (codes: DescriptionType), stored in ReceiptItemIndex. A text
 * longer than one ItemIndex column (255) goes into several rows numbered by Ordinal.
 */
public final class ItemInfoWriter {
    /**
     * Chunk length; readers concatenate chunks, so changing it affects only how new texts are cut.
     */
    private static final int PART = 255;

    /**
     * No instances: all members are static.
     */
    private ItemInfoWriter() {
    }

    /** Adds the text of the type to the item, after any rows of that type it already has. */
    public static void writeInfo(String value, int type, int posId, int receiptId, int receiptItemId, DbConnection3 conn,
            boolean close) throws DbException {
        try {
            // Counts the rows this item already has for the type so the new chunks continue the
            // numbering; e.g. 2 existing rows give the first new chunk Ordinal 2. This relies on
            // existing rows being numbered 0 to N-1.
            ArrayList<QueryParam2> p = params(type, posId, receiptId, receiptItemId);
            DataRecord r = NamedQueryParams.querySingle(conn, "SELECT COUNT(*) AS N FROM ReceiptItemIndex" + WHERE, p, null, false);
            int ordinal = r == null ? 0 : RecordUtils.toInt(RowEntity.valueOf(r, "N"));
            // Null is stored as an empty text; since the loop is a do-while, an empty text still
            // inserts one row holding "".
            String text = value == null ? "" : value;
            int from = 0;
            // A 600-character text gives the parts 0–255, 255–510 and 510–600, with three
            // consecutive Ordinals.
            do {
                String part = text.substring(from, Math.min(text.length(), from + PART));
                ArrayList<QueryParam2> q = params(type, posId, receiptId, receiptItemId);
                q.add(NamedQueryParams.param("dOrdinal", Integer.valueOf(ordinal++)));
                q.add(NamedQueryParams.param("dItemIndex", part));
                // Each insert keeps the connection open; only the finally below may close it.
                NamedQueryParams.execute(conn, "INSERT INTO ReceiptItemIndex(PosId, ReceiptItemId, ReceiptId, Type, Ordinal,"
                        + " ItemIndex) VALUES (:dPosId, :dReceiptItemId, :dReceiptId, :dType, :dOrdinal, :dItemIndex)", q, "", false);
                from += PART;
            } while (from < text.length());
        } finally {
            if (close) {
                conn.close();
            }
        }
    }

    /** Sets the text of the type of the item: rows of that type it had are replaced. */
    public static void writeItemInfo(String value, int type, int posId, int receiptId, int receiptItemId, DbConnection3 conn,
            boolean close) throws DbException {
        try {
            // Both calls get false so the connection outlives the delete for the following insert,
            // and is closed once, below.
            deleteInfo(type, posId, receiptId, receiptItemId, conn, false);
            writeInfo(value, type, posId, receiptId, receiptItemId, conn, false);
        } finally {
            if (close) {
                conn.close();
            }
        }
    }

    /** As writeItemInfo, for a code (a short marker such as "1"). */
    public static void writeItemInfoCode(String code, int type, int posId, int receiptId, int receiptItemId,
            DbConnection3 conn, boolean close) throws DbException {
        // Stores the code exactly as writeItemInfo stores any text.
        writeItemInfo(code, type, posId, receiptId, receiptItemId, conn, close);
    }

    /** The text of the type (its rows joined in Ordinal order); "" when the item has none. */
    public static String readInfo(DbConnection3 conn, int posId, int receiptId, int receiptItemId, int type, boolean close)
            throws DbException {
        StringBuilder sb = new StringBuilder();
        // Null chunks are appended as nothing, so a text whose rows are all null reads as "".
        RecordCursor c = NamedQueryParams.query(conn, "SELECT ItemIndex FROM ReceiptItemIndex" + WHERE + " ORDER BY Ordinal",
                params(type, posId, receiptId, receiptItemId), null, close);
        try {
            while (c.next()) {
                Object v = RowEntity.valueOf(c.getRecord(), "ItemIndex");
                sb.append(v == null ? "" : v.toString());
            }
        } finally {
            c.close();
        }
        return sb.toString();
    }

    /** As readInfo, the receipt given before the POS. */
    public static String read(DbConnection3 conn, int receiptId, int posId, int receiptItemId, int type, boolean close)
            throws DbException {
        // Only the order of the receipt and POS arguments differs from readInfo.
        return readInfo(conn, posId, receiptId, receiptItemId, type, close);
    }

    /** Deletes the rows of the type of the item. */
    public static void deleteInfo(int type, int posId, int receiptId, int receiptItemId, DbConnection3 conn, boolean close)
            throws DbException {
        // Removes every Ordinal of this item and type; the item's texts of other types stay.
        NamedQueryParams.execute(conn, "DELETE FROM ReceiptItemIndex" + WHERE, params(type, posId, receiptId, receiptItemId),
                "", close);
    }

    /**
     * The rows of the type whose text is key (e.g. DescriptionType.LOOKUP_KEY), with PosId,
     * ReceiptId, ReceiptItemId, Type, Ordinal and ItemIndex, by item.
     */
    public static RecordCursor findItemInfoByKey(DbConnection3 conn, int type, String key, boolean close) throws DbException {
        // The key is compared with each row's whole ItemIndex, so a text cut into several chunks
        // is found only when one chunk equals the key.
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dType", Integer.valueOf(type)));
        p.add(NamedQueryParams.param("dItemIndex", key));
        return NamedQueryParams.query(conn, "SELECT PosId, ReceiptId, ReceiptItemId, Type, Ordinal, ItemIndex FROM ReceiptItemIndex"
                + " WHERE Type=:dType AND ItemIndex=:dItemIndex ORDER BY PosId, ReceiptId, ReceiptItemId, Ordinal", p, null, close);
    }

    /**
     * The item texts of the receipts changed in the period (Receipt.LastUpdate from inclusive, to
     * exclusive), with the receipt's LastUpdate, by item, type and Ordinal.
     */
    public static RecordCursor listItemInfoBetween(DbConnection3 conn, DatePeriod from, DatePeriod to, boolean close)
            throws DbException {
        // The period is half-open, so back-to-back periods neither overlap nor skip a receipt.
        // Items of receipts without a Receipt row are left out by the join.
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dFrom", from));
        p.add(NamedQueryParams.param("dTo", to));
        return NamedQueryParams.query(conn, "SELECT i.PosId, i.ReceiptId, i.ReceiptItemId, i.Type, i.Ordinal, i.ItemIndex,"
                + " r.LastUpdate FROM ReceiptItemIndex i JOIN Receipt r ON r.PosId=i.PosId AND r.ReceiptId=i.ReceiptId"
                + " WHERE r.LastUpdate>=:dFrom AND r.LastUpdate<:dTo"
                + " ORDER BY i.PosId, i.ReceiptId, i.ReceiptItemId, i.Type, i.Ordinal", p, null, close);
    }

    /** writeInfo for the item itemRef of the receipt receiptRef (PosId, ReceiptId). */
    public static void writeInfo(String value, int type, ProductRef2 receiptRef, ProductRef2 itemRef, DbConnection3 conn,
            IdentifierFactory ids, boolean close) throws DbException {
        // The receipt reference resolves to [PosId, ReceiptId].
        int[] r = ids.getIntArrayValue(receiptRef);
        writeInfo(value, type, r[0], r[1], itemNumber(itemRef, ids), conn, close);
    }

    /** readInfo for the item itemRef (its number, or PosId, ReceiptId, number) of the receipt receiptRef. */
    public static String readInfo(DbConnection3 conn, int type, ProductRef2 receiptRef, ProductRef2 itemRef,
            IdentifierFactory ids, boolean close) throws DbException {
        int[] r = ids.getIntArrayValue(receiptRef);
        return readInfo(conn, r[0], r[1], itemNumber(itemRef, ids), type, close);
    }

    /**
     * Takes the last element when the reference resolves to an array, e.g. [PosId, ReceiptId, 7]
     * gives 7. When that lookup throws RecordException, the reference is read as a single int
     * instead.
     */
    private static int itemNumber(ProductRef2 itemRef, IdentifierFactory ids) {
        try {
            int[] parts = ids.getIntArrayValue(itemRef);
            return parts[parts.length - 1];
        } catch (unnamed.RecordException e) {
            return ids.getIntValue(itemRef);
        }
    }

    /**
     * The related-item rows (type 16: the text names the receipt and item it refers to) of all
     * items of the receipt, as records with ReceiptItemId and ItemIndex, in item order.
     */
    public static ArrayList<DataRecord> readReceiptItems(DbConnection3 conn, ProductRef2 receiptRef, IdentifierFactory ids,
            boolean close) throws DbException {
        int[] r = ids.getIntArrayValue(receiptRef);
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dPosId", Integer.valueOf(r[0])));
        p.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(r[1])));
        // The type code 16 is fixed here; callers cannot choose another type.
        p.add(NamedQueryParams.param("dType", Integer.valueOf(16)));
        ArrayList<DataRecord> rows = new ArrayList<DataRecord>();
        RecordCursor c = NamedQueryParams.query(conn, "SELECT ReceiptItemId, ItemIndex FROM ReceiptItemIndex WHERE PosId=:dPosId"
                + " AND ReceiptId=:dReceiptId AND Type=:dType ORDER BY ReceiptItemId, Ordinal", p, null, close);
        try {
            while (c.next()) {
                rows.add(c.getRecord());
            }
        } finally {
            c.close();
        }
        return rows;
    }

    /**
     * Shared key filter; its parameter names must match those params() adds.
     */
    private static final String WHERE = " WHERE PosId=:dPosId AND ReceiptId=:dReceiptId AND ReceiptItemId=:dReceiptItemId"
            + " AND Type=:dType";

    /**
     * Builds the four key parameters; since they are named, their order does not matter.
     */
    private static ArrayList<QueryParam2> params(int type, int posId, int receiptId, int receiptItemId) {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dPosId", Integer.valueOf(posId)));
        p.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(receiptId)));
        p.add(NamedQueryParams.param("dReceiptItemId", Integer.valueOf(receiptItemId)));
        p.add(NamedQueryParams.param("dType", Integer.valueOf(type)));
        return p;
    }
}
