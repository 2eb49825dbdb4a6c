/*
 * Wraps one ReceiptToReceipt row on the RowEntity base. The instance methods exists and load use
 * the source receipt and type already set on this object and call the same static find. load then
 * copies the found row back into this object. setCode, setNumber and setId are aliases that write
 * PosId, ReceiptId and Type.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One ReceiptToReceipt row: the receipt (PosId, ReceiptId) is linked to the receipt (PosId2,
 * ReceiptId2) with a link type (Type).
 */
public class DocumentLink extends RowEntity {

    public DocumentLink() {
        // All five columns form the key, so one receipt can carry several links of the same type,
        // each to a different receipt.
        super("ReceiptToReceipt", null, "PosId", "ReceiptId", "PosId2", "ReceiptId2", "Type");
    }

    public DocumentLink(DataRecord record) {
        this();
        fill(record);
    }

    public void setPosId(int value) {
        set("PosId", Integer.valueOf(value));
    }

    public int getPosId() {
        // PosId must have been set or read first, because a null column makes intValue throw
        // NullPointerException. getReceiptId and getType unbox the same way.
        return getInt("PosId").intValue();
    }

    public void setReceiptId(int value) {
        set("ReceiptId", Integer.valueOf(value));
    }

    public int getReceiptId() {
        return getInt("ReceiptId").intValue();
    }

    public void setPosId2(int value) {
        set("PosId2", Integer.valueOf(value));
    }

    public void setReceiptId2(int value) {
        set("ReceiptId2", Integer.valueOf(value));
    }

    /** PosId2 of the linked receipt; 0 when not set. */
    public int getLinkedPosId() {
        Integer v = getInt("PosId2");
        return v == null ? 0 : v.intValue();
    }

    public int getLinkedReceiptId() {
        Integer v = getInt("ReceiptId2");
        return v == null ? 0 : v.intValue();
    }

    public void setType(int value) {
        set("Type", Integer.valueOf(value));
    }

    public int getType() {
        return getInt("Type").intValue();
    }

    /** With checkExisting an identical row is not inserted twice; without it the row is inserted. */
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        saveOrInsert(checkExisting, conn, close);
    }

    /** True when a link of this type exists from the receipt (PosId, ReceiptId). */
    public boolean exists(DbConnection3 conn, boolean close) throws DbException {
        // PosId, ReceiptId and Type must be set beforehand; PosId2 and ReceiptId2 take no part in
        // the lookup.
        return find(getPosId(), getReceiptId(), getType(), conn, close) != null;
    }

    /** Reads the first link of this type from the receipt (PosId, ReceiptId); false when there is none. */
    public boolean load(DbConnection3 conn, boolean close) throws DbException {
        DocumentLink link = find(getPosId(), getReceiptId(), getType(), conn, close);
        if (link == null) {
            return false;
        }
        // Fills this object from the record of the found link. That record came from SELECT *, so
        // the linked receipt columns are loaded too.
        fill(link.toRecord());
        return true;
    }

    /** The first link of the type from the receipt, or null. */
    public static DocumentLink find(int posId, int receiptId, int type, DbConnection3 conn) throws DbException {
        // Passes close as false to the private overload.
        return find(posId, receiptId, type, conn, false);
    }

    private static DocumentLink find(int posId, int receiptId, int type, DbConnection3 conn, boolean close)
            throws DbException {
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("dPosId", Integer.valueOf(posId)));
        params.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(receiptId)));
        params.add(NamedQueryParams.param("dType", Integer.valueOf(type)));
        // When several rows match, the ORDER BY makes the first one the link with the lowest
        // PosId2 and then the lowest ReceiptId2.
        DataRecord r = NamedQueryParams.querySingle(conn, "SELECT * FROM ReceiptToReceipt WHERE PosId=:dPosId"
                + " AND ReceiptId=:dReceiptId AND Type=:dType ORDER BY PosId2, ReceiptId2", params, null, close);
        return r == null ? null : new DocumentLink(r);
    }

    // The names PosPremiumController sets these columns by.
    public void setCode(int value) {
        setPosId(value);
    }

    public void setNumber(int value) {
        setReceiptId(value);
    }

    public void setId(int value) {
        setType(value);
    }
}
