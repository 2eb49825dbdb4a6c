/*
 * Wraps LotClear rows keyed by LotId, PosId, ReceiptId, ReceiptItemId, Type and Date, with
 * Quantity and LastUpdate as data. The int getters turn a null column into 0, while ReceiptId and
 * ReceiptItemId stay nullable Integers. The static methods read a receipt item's entries sorted by
 * Date, either as LotClear objects or as raw records. They also delete entries by item and date,
 * by item and type, or for a whole lot. hasLastUpdate tells RowEntity that the table has a
 * LastUpdate column.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.Amount;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;
import unnamed.RecordCursor;

/**
 * One LotClear row: a quantity of a lot moved by a receipt item (an issue is stored negated), of
 * a type below, at a date.
 */
public class LotClear extends RowEntity {
    /**
     * Type is part of the key, so an item holds at most one entry per lot, type and date.
     */
    public static final int TYPE_ISSUE = 1;
    public static final int TYPE_RESERVED = 2;
    public static final int TYPE_SOLD = 3;
    /** Taken into the lot by an incoming document. */
    public static final int TYPE_INCOMING = 4;
    /** Given out of the lot by an outgoing document. */
    public static final int TYPE_OUTGOING = 5;
    /** Moved by a transfer document. */
    public static final int TYPE_TRANSFER = 6;
    /** Written when a pending document is finalized (or moved to a new document). */
    public static final int TYPE_CREATED = 7;
    /** Copied onto a document that replaces the one it was written for. */
    public static final int TYPE_UPDATED = 8;
    /** Of an item that was removed from a pending document. */
    public static final int TYPE_DELETED = 9;
    /** The clear state of a lot summary whose lot is fully cleared. */
    public static final int CLEARED = 1;

    /**
     * Passes the table name and the six key columns to RowEntity.
     */
    public LotClear() {
        super("LotClear", null, "LotId", "PosId", "ReceiptId", "ReceiptItemId", "Type", "Date");
    }

    /**
     * Builds an entry from a record already read, filling the fields from it.
     */
    public LotClear(DataRecord record) {
        this();
        fill(record);
    }

    public void setLotId(int value) {
        set("LotId", Integer.valueOf(value));
    }

    /**
     * A null LotId reads as 0, so 0 cannot be told apart from a missing value.
     */
    public int getLotId() {
        Integer v = getInt("LotId");
        return v == null ? 0 : v.intValue();
    }

    public void setPosId(int value) {
        set("PosId", Integer.valueOf(value));
    }

    public int getPosId() {
        Integer v = getInt("PosId");
        return v == null ? 0 : v.intValue();
    }

    /**
     * An Integer, unlike PosId, so the column can hold null.
     */
    public void setReceiptId(Integer value) {
        set("ReceiptId", value);
    }

    public Integer getReceiptId() {
        return getInt("ReceiptId");
    }

    public void setReceiptItemId(Integer value) {
        set("ReceiptItemId", value);
    }

    public Integer getReceiptItemId() {
        return getInt("ReceiptItemId");
    }

    public void setType(int value) {
        set("Type", Integer.valueOf(value));
    }

    /**
     * A missing Type reads as 0, which matches none of the TYPE constants.
     */
    public int getType() {
        Integer v = getInt("Type");
        return v == null ? 0 : v.intValue();
    }

    public void setQuantity(Amount value) {
        set("Quantity", value);
    }

    public Amount getQuantity() {
        return getAmount("Quantity");
    }

    public void setDate(DatePeriod value) {
        set("Date", value);
    }

    public DatePeriod getDate() {
        return getPeriod("Date");
    }

    /** When the entry was last changed (LastUpdate). */
    public void setModified(DatePeriod value) {
        set("LastUpdate", value);
    }

    public DatePeriod getModified() {
        return getPeriod("LastUpdate");
    }

    /** With checkExisting the entry of the same lot, item, type and date is updated; otherwise it is inserted. */
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        saveOrInsert(checkExisting, conn, close);
    }

    /** Deletes the entries of the lot for the receipt item at that date. */
    public static void deleteClear(DbConnection3 conn, int lotId, int posId, Integer receiptId, Integer receiptItemId,
            DatePeriod date, boolean close) throws DbException {
        // receiptId and receiptItemId are unboxed here, so neither may be null.
        ArrayList<QueryParam2> p = itemParams(posId, receiptId.intValue(), receiptItemId.intValue());
        p.add(NamedQueryParams.param("dLotId", Integer.valueOf(lotId)));
        p.add(NamedQueryParams.param("dDate", date));
        NamedQueryParams.execute(conn, "DELETE FROM LotClear WHERE LotId=:dLotId AND PosId=:dPosId AND ReceiptId=:dReceiptId"
                + " AND ReceiptItemId=:dReceiptItemId AND Date=:dDate", p, "", close);
    }

    /** Deletes the entries of the lot for the receipt item of that type. */
    public static void delete(DbConnection3 conn, int lotId, int posId, int receiptItemId, int receiptId, int type,
            boolean close) throws DbException {
        // Note the argument order: receiptItemId comes before receiptId.
        ArrayList<QueryParam2> p = itemParams(posId, receiptId, receiptItemId);
        p.add(NamedQueryParams.param("dLotId", Integer.valueOf(lotId)));
        p.add(NamedQueryParams.param("dType", Integer.valueOf(type)));
        NamedQueryParams.execute(conn, "DELETE FROM LotClear WHERE LotId=:dLotId AND PosId=:dPosId AND ReceiptId=:dReceiptId"
                + " AND ReceiptItemId=:dReceiptItemId AND Type=:dType", p, "", close);
    }

    /** The first (oldest) entry of the lot for the receipt item, or null. */
    public static LotClear find(DbConnection3 conn, int posId, int receiptId, int receiptItemId, int lotId, boolean close)
            throws DbException {
        // Reads every matching entry and keeps the first by Date; among entries with equal Dates,
        // which one comes first is left to the database.
        ArrayList<QueryParam2> p = itemParams(posId, receiptId, receiptItemId);
        p.add(NamedQueryParams.param("dLotId", Integer.valueOf(lotId)));
        ArrayList<LotClear> list = readAll(conn, "SELECT * FROM LotClear WHERE PosId=:dPosId AND ReceiptId=:dReceiptId"
                + " AND ReceiptItemId=:dReceiptItemId AND LotId=:dLotId ORDER BY Date", p, LotClear::new, close);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The entries of the receipt item, oldest first. */
    public static ArrayList<LotClear> findLotClears(DbConnection3 conn, int posId, int receiptId, int receiptItemId,
            boolean close) throws DbException {
        return readAll(conn, "SELECT * FROM LotClear WHERE PosId=:dPosId AND ReceiptId=:dReceiptId"
                + " AND ReceiptItemId=:dReceiptItemId ORDER BY Date", itemParams(posId, receiptId, receiptItemId),
                LotClear::new, close);
    }

    /**
     * Removes the lot's entries of every receipt item at once.
     */
    public static void deleteClearsForLot(DbConnection3 conn, int lotId, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dLotId", Integer.valueOf(lotId)));
        NamedQueryParams.execute(conn, "DELETE FROM LotClear WHERE LotId=:dLotId", p, "", close);
    }

    /** The entries of the receipt item as records, oldest first. */
    public static ArrayList<DataRecord> findClearsByItem(DbConnection3 conn, int posId, int receiptId, int receiptItemId,
            boolean close) throws DbException {
        // Same query as findLotClears, but the records are returned unwrapped.
        ArrayList<DataRecord> list = new ArrayList<DataRecord>();
        RecordCursor c = NamedQueryParams.query(conn, "SELECT * FROM LotClear WHERE PosId=:dPosId AND ReceiptId=:dReceiptId"
                + " AND ReceiptItemId=:dReceiptItemId ORDER BY Date", itemParams(posId, receiptId, receiptItemId), null, close);
        try {
            while (c.next()) {
                list.add(c.getRecord());
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Builds the three item parameters; several queries add their own parameters to this list.
     */
    private static ArrayList<QueryParam2> itemParams(int posId, int receiptId, int receiptItemId) {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dPosId", Integer.valueOf(posId)));
        p.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(receiptId)));
        p.add(NamedQueryParams.param("dReceiptItemId", Integer.valueOf(receiptItemId)));
        return p;
    }

    /**
     * Tells RowEntity that LotClear rows carry LastUpdate.
     */
    @Override
    boolean hasLastUpdate() {
        return true;
    }
}
