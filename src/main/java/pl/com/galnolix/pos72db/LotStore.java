/*
 * Wraps one LotStore row as a ReceiptRow keyed by LotId, with typed getters and setters for its
 * columns, and gathers the static queries that read, adjust and delete lots. Instance setters
 * change columns in memory, and update or save write them. The static methods work by id or by
 * document and go straight to SQL. Remaining and Quantity are adjusted by adding a delta inside
 * the UPDATE, so the database computes the new value from the stored one. Each method that touches
 * the database takes a close flag that decides whether the connection is closed afterwards.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.QueryParam2;
import unnamed.RecordException;

/**
 * One LotStore row: a lot (batch) of a product taken in by a receipt item, with its quantity,
 * what remains of it and what is reserved. LotId is generated on insert.
 */
public class LotStore extends ReceiptRow {
    /**
     * getStatus reads a null Status as 0, the same value as STATUS_INACTIVE.
     */
    public static final int STATUS_INACTIVE = 0;
    public static final int STATUS_ACTIVE = 1;
    /** Moved onto the document that settled it (finalized pending documents). */
    public static final int STATUS_SETTLED = 2;
    /** The status of a lot that can be issued from (with something remaining). */
    public static final int AVAILABLE_STATUS = STATUS_ACTIVE;
    /** Kinds of lot (Type). */
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_ALTERNATE = 1;

    public LotStore() {
        super("LotStore", "LotId", "LotId");
    }

    public LotStore(DataRecord record) {
        this();
        // Runs after this(), so the table and key are set up before the record's columns are
        // copied in.
        fill(record);
    }

    public Integer getId() {
        return getInt("LotId");
    }

    public void setReceiptItemId(Integer value) {
        set("ReceiptItemId", value);
    }

    public Integer getReceiptItemId() {
        return getInt("ReceiptItemId");
    }

    public void setProductId(Integer value) {
        set("ProductId", value);
    }

    public Integer getProductId() {
        return getInt("ProductId");
    }

    public void setStoreId(Integer value) {
        set("StoreId", value);
    }

    public Integer getStoreId() {
        return getInt("StoreId");
    }

    public void setStatus(int value) {
        set("Status", Integer.valueOf(value));
    }

    public int getStatus() {
        Integer v = getInt("Status");
        // A null Status reads as 0, so a lot with no status counts as inactive. The SQL filter
        // Status<>0 also excludes null Status rows, so both views agree.
        return v == null ? 0 : v.intValue();
    }

    public void setDate(DatePeriod value) {
        set("Date", value);
    }

    public DatePeriod getDate() {
        return getPeriod("Date");
    }

    public void setProductionDate(DatePeriod value) {
        set("ProductionDate", value);
    }

    public DatePeriod getProductionDate() {
        return getPeriod("ProductionDate");
    }

    public void setExpireDate(DatePeriod value) {
        set("ExpireDate", value);
    }

    public DatePeriod getExpireDate() {
        return getPeriod("ExpireDate");
    }

    public void setDocNr(String value) {
        set("DocNr", value);
    }

    public String getDocNr() {
        return getStr("DocNr");
    }

    public void setLotNr(String value) {
        set("LotNr", value);
    }

    public String getLotNr() {
        return getStr("LotNr");
    }

    public void setProductionNr(String value) {
        set("ProductionNr", value);
    }

    public String getProductionNr() {
        return getStr("ProductionNr");
    }

    public void setExternalId(String value) {
        set("ExternalId", value);
    }

    public String getExternalId() {
        return getStr("ExternalId");
    }

    public void setQuantity(Amount value) {
        set("Quantity", value);
    }

    public Amount getQuantity() {
        return getAmount("Quantity");
    }

    public void setRemaining(Amount value) {
        set("Remaining", value);
    }

    public Amount getRemaining() {
        return getAmount("Remaining");
    }

    public void setReserved(Amount value) {
        set("Reserved", value);
    }

    public Amount getReserved() {
        return getAmount("Reserved");
    }

    public void setPurchasePrice(Amount value) {
        set("PurchasePrice", value);
    }

    public Amount getPurchasePrice() {
        return getAmount("PurchasePrice");
    }

    public void setVatRate(Amount value) {
        set("VatRate", value);
    }

    public Amount getVatRate() {
        return getAmount("VatRate");
    }

    public void setType(int value) {
        set("Type", Integer.valueOf(value));
    }

    public int getType() {
        Integer v = getInt("Type");
        // A null Type reads as TYPE_STANDARD.
        return v == null ? TYPE_STANDARD : v.intValue();
    }

    /** The quantity of the document item the lot was taken in with (DocumentQuantity). */
    public void setDocumentQuantity(Amount value) {
        set("DocumentQuantity", value);
    }

    public Amount getDocumentQuantity() {
        return getAmount("DocumentQuantity");
    }

    /** The quantity cleared (given out) of the lot so far (ClearedQuantity). */
    public void setClearedQuantity(Amount value) {
        set("ClearedQuantity", value);
    }

    public Amount getClearedQuantity() {
        return getAmount("ClearedQuantity");
    }

    /** Writes the columns changed since the lot was read or saved. */
    public void update(DbConnection3 conn, boolean close) throws DbException {
        updateRow(conn, close);
    }

    /** With checkExisting a stored lot of the same LotId is updated; otherwise the lot is inserted. */
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        saveOrInsert(checkExisting, conn, close);
    }

    /** The lots taken in by the receipt item; with activeOnly only those whose Status is not inactive. */
    public static ArrayList<LotStore> findByReceiptItem(DbConnection3 conn, ProductRef2 receiptRef, ProductRef2 itemRef,
            IdentifierFactory ids, boolean activeOnly, boolean close) throws DbException {
        // Declared outside the try so the decoded pair can be used after the catch, which always
        // rethrows.
        int[] receipt;
        try {
            // The receipt ref decodes to PosId at index 0 and ReceiptId at index 1. A bad ref
            // becomes a DbException with the RecordException as its cause.
            receipt = ids.getIntArrayValue(receiptRef);
        } catch (RecordException e) {
            throw new DbException("Błędny identyfikator paragonu partii: " + e.getMessage(), e);
        }
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dPosId", Integer.valueOf(receipt[0])));
        p.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(receipt[1])));
        p.add(NamedQueryParams.param("dReceiptItemId", Integer.valueOf(ids.getIntValue(itemRef))));
        // activeOnly adds Status<>0 with the constant written into the SQL. Ordering by LotId
        // keeps the result order stable across calls.
        return readAll(conn, "SELECT * FROM LotStore WHERE PosId=:dPosId AND ReceiptId=:dReceiptId"
                + " AND ReceiptItemId=:dReceiptItemId" + (activeOnly ? " AND Status<>" + STATUS_INACTIVE : "")
                + " ORDER BY LotId", p, LotStore::new, close);
    }

    /** The lots of the product (in the store when one is given), oldest first; with activeOnly only those not inactive. */
    public static ArrayList<LotStore> findByProduct(DbConnection3 conn, int productId, Integer storeId, boolean activeOnly,
            boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dProductId", Integer.valueOf(productId)));
        // dStoreId is bound only when storeId is given, matching the StoreId clause added under
        // the same test. The two must stay in step, or the query has an unbound or an unused
        // parameter.
        if (storeId != null) {
            p.add(NamedQueryParams.param("dStoreId", storeId));
        }
        // Sorted by Date, then LotId: two lots with the same date and ids 7 and 9 come back with
        // lot 7 first.
        return readAll(conn, "SELECT * FROM LotStore WHERE ProductId=:dProductId" + (storeId != null ? " AND StoreId=:dStoreId" : "")
                + (activeOnly ? " AND Status<>" + STATUS_INACTIVE : "") + " ORDER BY Date, LotId", p, LotStore::new, close);
    }

    /** The lot of the external key (ExternalId, e.g. "TowId:PmId"), the oldest when several; null when none. */
    public static LotStore findByExternalKey(DbConnection3 conn, String key, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dExternalId", key));
        // Several lots may share one ExternalId; only the one with the lowest LotId is returned.
        ArrayList<LotStore> list = readAll(conn, "SELECT * FROM LotStore WHERE ExternalId=:dExternalId ORDER BY LotId", p,
                LotStore::new, close);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The lot of the id; null when there is none. */
    public static LotStore findById(DbConnection3 conn, int lotId, boolean close) throws DbException {
        ArrayList<LotStore> list = readAll(conn, "SELECT * FROM LotStore WHERE LotId=:dLotId", idParams(lotId),
                LotStore::new, close);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Deletes the lots taken in by the document (PosId, ReceiptId) and their clears. */
    public static void deleteForDocument(DbConnection3 conn, ProductRef2 documentRef, IdentifierFactory ids, boolean close)
            throws DbException {
        // Clears are deleted first because their subquery finds the lots by document. If the
        // LotStore rows went first, this statement would no longer reach those clears.
        try {
            int[] doc = ids.getIntArrayValue(documentRef);
            ArrayList<QueryParam2> p = NamedQueryParams.newParams();
            p.add(NamedQueryParams.param("dPosId", Integer.valueOf(doc[0])));
            p.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(doc[1])));
            NamedQueryParams.execute(conn, "DELETE FROM LotClear WHERE LotId IN (SELECT LotId FROM LotStore"
                    + " WHERE PosId=:dPosId AND ReceiptId=:dReceiptId)", p, "", false);
            // Both statements pass false, so the connection stays open between them. Closing
            // happens once in finally, whether the deletes succeed or fail.
            NamedQueryParams.execute(conn, "DELETE FROM LotStore WHERE PosId=:dPosId AND ReceiptId=:dReceiptId", p, "", false);
        } catch (RecordException e) {
            throw new DbException("Błędny identyfikator dokumentu partii: " + e.getMessage(), e);
        } finally {
            if (close) {
                conn.close();
            }
        }
    }

    /** True when the lot was taken in by that item of that document. */
    public static boolean belongsTo(LotStore lot, ProductRef2 documentRef, ProductRef2 itemRef, IdentifierFactory ids) {
        try {
            int[] doc = ids.getIntArrayValue(documentRef);
            int item = ids.getIntValue(itemRef);
            // Each id is null-checked before comparing, so a lot with any of the three ids unset
            // never belongs. A ref that cannot be decoded also gives false rather than an
            // exception.
            return lot.getPosId() != null && lot.getPosId().intValue() == doc[0]
                    && lot.getReceiptId() != null && lot.getReceiptId().intValue() == doc[1]
                    && lot.getReceiptItemId() != null && lot.getReceiptItemId().intValue() == item;
        } catch (RecordException e) {
            return false;
        }
    }

    /** Remaining of the lot; DbException when there is no such lot. */
    public static Amount findRemaining(DbConnection3 conn, int lotId, boolean close) throws DbException {
        // querySingle is given a message for the case of no row, which is how a missing lot
        // becomes a DbException.
        DataRecord r = NamedQueryParams.querySingle(conn, "SELECT Remaining FROM LotStore WHERE LotId=:dLotId",
                idParams(lotId), null, "Brak partii LotId=" + lotId, close);
        Object v = valueOf(r, "Remaining");
        // The value is converted through its text form, so any numeric column type becomes a
        // BigDecimal; a stored 12.500 gives an Amount of 12.500. A null Remaining reads as zero.
        return v == null ? AmountFactory.ZERO : AmountFactory.of(new java.math.BigDecimal(v.toString()));
    }

    /** Adds delta (negative to take away) to Remaining of the lot. */
    public static void adjustRemaining(DbConnection3 conn, int lotId, Amount delta, boolean close) throws DbException {
        // A relative update in one statement with no read first: delta -3 on a Remaining of 10
        // leaves 7.
        update(conn, "Remaining", lotId, delta, close);
    }

    /** Adds delta to Quantity of the lot. */
    public static void updateQuantity(DbConnection3 conn, int lotId, Amount delta, boolean close) throws DbException {
        update(conn, "Quantity", lotId, delta, close);
    }

    public static void delete(DbConnection3 conn, int lotId, boolean close) throws DbException {
        // Deletes only the LotStore row; unlike deleteForDocument, it leaves the lot's LotClear
        // rows in place.
        NamedQueryParams.execute(conn, "DELETE FROM LotStore WHERE LotId=:dLotId", idParams(lotId), "", close);
    }

    /**
     * Shared by adjustRemaining and updateQuantity; close applies to this single statement.
     */
    private static void update(DbConnection3 conn, String column, int lotId, Amount delta, boolean close) throws DbException {
        ArrayList<QueryParam2> p = idParams(lotId);
        p.add(NamedQueryParams.param("dDelta", delta));
        p.add(NamedQueryParams.param("dLastUpdate", unnamed.DateUtils.now()));
        // COALESCE counts a null column as 0, so delta 5 on a null Quantity stores 5 rather than
        // null. LastUpdate is stamped with the current time on every adjustment.
        NamedQueryParams.execute(conn, "UPDATE LotStore SET " + column + "=COALESCE(" + column + ",0)+:dDelta,"
                + " LastUpdate=:dLastUpdate WHERE LotId=:dLotId", p, "", close);
    }

    private static ArrayList<QueryParam2> idParams(int lotId) {
        // Returns a fresh list on each call, so update can append its own parameters without
        // affecting other callers.
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dLotId", Integer.valueOf(lotId)));
        return p;
    }

    @Override
    boolean hasLastUpdate() {
        return true;
    }
}
