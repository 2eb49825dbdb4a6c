/*
 * Wraps ReceiptItem rows in a ReceiptRow entity whose accessors read and write columns by name. It
 * also offers static queries over the items of one receipt, using the dPosId and dReceiptId
 * parameters built by params. As an instance, call select and then next to walk a receipt's items,
 * or call setters and then save to write one item. The static methods return entities (readItems,
 * loadItem), return record cursors (selectByReceipt and the docNr form of readItems), or delete by
 * id. When close is true, the connection is closed after the work is done.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.Amount;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;
import unnamed.RecordCursor;

/**
 * One ReceiptItem row (a line of a receipt), keyed by ReceiptItemId, which is generated on insert
 * unless set. After select the entity walks the items of a receipt: next() moves to the next one.
 */
public class ReceiptItem extends ReceiptRow {
    public ReceiptItem() {
        super("ReceiptItem", "ReceiptItemId", "ReceiptItemId");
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

    public void setProductType(Integer value) {
        set("ProductType", value);
    }

    public Integer getProductType() {
        return getInt("ProductType");
    }

    public void setDiscountType(Integer value) {
        set("DiscountType", value);
    }

    public Integer getDiscountType() {
        return getInt("DiscountType");
    }

    /**
     * The property is named Storno but the column is IsStorno. readItems with activeOnly treats
     * null or 0 in that column as active.
     */
    public void setStorno(Integer value) {
        set("IsStorno", value);
    }

    public Integer getStorno() {
        return getInt("IsStorno");
    }

    public void setIsReturn(Integer value) {
        set("IsReturn", value);
    }

    public Integer getIsReturn() {
        return getInt("IsReturn");
    }

    public void setItemType(Integer value) {
        set("ItemType", value);
    }

    public Integer getItemType() {
        return getInt("ItemType");
    }

    public void setBarcode(String value) {
        set("Barcode", value);
    }

    public String getBarcode() {
        return getStr("Barcode");
    }

    public void setExternalId(String value) {
        set("ExternalId", value);
    }

    public String getExternalId() {
        return getStr("ExternalId");
    }

    public void setDiscountValue(Amount value) {
        set("DiscountValue", value);
    }

    public Amount getDiscountValue() {
        return getAmount("DiscountValue");
    }

    public void setTotalDiscount(Amount value) {
        set("TotalDiscount", value);
    }

    public Amount getTotalDiscount() {
        return getAmount("TotalDiscount");
    }

    public void setTotalBrutto(Amount value) {
        set("TotalBrutto", value);
    }

    public Amount getTotalBrutto() {
        return getAmount("TotalBrutto");
    }

    public void setTotalNetto(Amount value) {
        set("TotalNetto", value);
    }

    public Amount getTotalNetto() {
        return getAmount("TotalNetto");
    }

    public void setVatRate(Amount value) {
        set("VatRate", value);
    }

    public Amount getVatRate() {
        return getAmount("VatRate");
    }

    public void setQuantity(Amount value) {
        set("Quantity", value);
    }

    public Amount getQuantity() {
        return getAmount("Quantity");
    }

    public void setBasePrice(Amount value) {
        set("BasePrice", value);
    }

    public Amount getBasePrice() {
        return getAmount("BasePrice");
    }

    public void setPrice(Amount value) {
        set("Price", value);
    }

    public Amount getPrice() {
        return getAmount("Price");
    }

    public void setSellPrice(Amount value) {
        set("SellPrice", value);
    }

    public Amount getSellPrice() {
        return getAmount("SellPrice");
    }

    public void setPriceMin(Amount value) {
        set("PriceMin", value);
    }

    public Amount getPriceMin() {
        return getAmount("PriceMin");
    }

    public void setDiscountedPrice(Amount value) {
        set("DiscountedPrice", value);
    }

    public Amount getDiscountedPrice() {
        return getAmount("DiscountedPrice");
    }

    /**
     * Stored under the column QuantityInBullPack, the same name the getter reads.
     */
    public void setQuantityInBulkPack(Amount value) {
        set("QuantityInBullPack", value);
    }

    public Amount getQuantityInBulkPack() {
        return getAmount("QuantityInBullPack");
    }

    /**
     * Writes the item without the columns named in skip: updates it when its ReceiptItemId names a
     * stored item, else inserts it. Returns the ReceiptItemId.
     */
    public Integer save(DbConnection3 conn, String user, boolean close, String[] skip) throws DbException {
        saveRow(conn, close, skip);
        // Read after saveRow, so an id generated by an insert is the one returned.
        return getReceiptItemId();
    }

    /** Reads the items of the receipt (PosId, ReceiptId) in id order; next() then steps through them. */
    public void select(DbConnection3 conn, boolean close) throws DbException {
        // Sorted by ReceiptItemId and filtered by PosId and ReceiptId, which must be set on this
        // entity beforehand.
        selectRows(conn, close, "ReceiptItemId", "PosId", "ReceiptId");
    }

    /** The items of the receipt in id order; with activeOnly the cancelled lines (IsStorno != 0) are left out. */
    public static List<ReceiptItem> readItems(DbConnection3 conn, int posId, int receiptId, boolean activeOnly, boolean close)
            throws DbException {
        // With activeOnly, only rows whose IsStorno is null or 0 are kept, so a line with IsStorno
        // 1 is dropped; without it, every line is returned.
        return readAll(conn, "SELECT * FROM ReceiptItem WHERE PosId=:dPosId AND ReceiptId=:dReceiptId"
                + (activeOnly ? " AND (IsStorno IS NULL OR IsStorno=0)" : "") + " ORDER BY ReceiptItemId",
                params(posId, receiptId), ReceiptItem::new, close);
    }

    /** The item (PosId, ReceiptId, ReceiptItemId); DbException when there is none. */
    public static ReceiptItem loadItem(DbConnection3 conn, int posId, int receiptId, int receiptItemId, boolean close)
            throws DbException {
        ArrayList<QueryParam2> p = params(posId, receiptId);
        // The base parameters gain dReceiptItemId for the third key column.
        p.add(NamedQueryParams.param("dReceiptItemId", Integer.valueOf(receiptItemId)));
        List<ReceiptItem> list = readAll(conn, "SELECT * FROM ReceiptItem WHERE PosId=:dPosId AND ReceiptId=:dReceiptId"
                + " AND ReceiptItemId=:dReceiptItemId", p, ReceiptItem::new, close);
        // An empty result becomes a DbException naming all three key values; otherwise the first
        // item in the list is returned.
        if (list.isEmpty()) {
            throw new DbException("Brak pozycji paragonu PosId=" + posId + " ReceiptId=" + receiptId
                    + " ReceiptItemId=" + receiptItemId);
        }
        return list.get(0);
    }

    /**
     * The external ids of the item and of its receipt: ReceiptItemExternalId and
     * ReceiptExternalId (either null when not set); DbException when the item is not stored.
     */
    public static DataRecord readExternalIds(DbConnection3 conn, int posId, int receiptId, int receiptItemId, boolean close)
            throws DbException {
        ArrayList<QueryParam2> p = params(posId, receiptId);
        p.add(NamedQueryParams.param("dReceiptItemId", Integer.valueOf(receiptItemId)));
        // The left join keeps the item even when its Receipt row is missing, in which case
        // ReceiptExternalId is null. The message argument is the text used when no item row is
        // found.
        return NamedQueryParams.querySingle(conn, "SELECT ri.ExternalId AS ReceiptItemExternalId,"
                + " r.ExternalId AS ReceiptExternalId FROM ReceiptItem ri"
                + " LEFT JOIN Receipt r ON r.PosId=ri.PosId AND r.ReceiptId=ri.ReceiptId"
                + " WHERE ri.PosId=:dPosId AND ri.ReceiptId=:dReceiptId AND ri.ReceiptItemId=:dReceiptItemId", p, null,
                "Brak pozycji paragonu ReceiptItemId=" + receiptItemId, close);
    }

    /** The stored items of the receipt as records. */
    public static RecordCursor selectByReceipt(DbConnection3 conn, int posId, int receiptId, boolean close) throws DbException {
        return NamedQueryParams.query(conn, "SELECT * FROM ReceiptItem WHERE PosId=:dPosId AND ReceiptId=:dReceiptId"
                + " ORDER BY ReceiptItemId", params(posId, receiptId), null, close);
    }

    /** Deletes the items of the receipt whose ids are still in remaining (values are the ids). */
    public static void deleteRemaining(DbConnection3 conn, int posId, int receiptId, HashMap<String, Integer> remaining,
            boolean close) throws DbException {
        // When close is set, the finally block closes the connection after the last delete or
        // after a failing one. Each delete runs with close false, so the connection stays open
        // across the loop.
        try {
            // Only the map's values are used, never its keys. An empty map deletes nothing but
            // still closes the connection when close is set.
            for (Integer id : remaining.values()) {
                ArrayList<QueryParam2> p = params(posId, receiptId);
                p.add(NamedQueryParams.param("dReceiptItemId", id));
                NamedQueryParams.execute(conn, "DELETE FROM ReceiptItem WHERE PosId=:dPosId AND ReceiptId=:dReceiptId"
                        + " AND ReceiptItemId=:dReceiptItemId", p, "", false);
            }
        } finally {
            if (close) {
                conn.close();
            }
        }
    }

    /**
     * The items of the POS's receipts numbered docNr, in ReceiptItemId order, as records with
     * receiptItemExternalId and ProductId.
     */
    public static RecordCursor readItems(DbConnection3 conn, int posId, String docNr, boolean close) throws DbException {
        // Matches receipts by DocNr within one POS, so several receipts sharing a number all
        // contribute items, ordered by receipt and then by item.
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dPosId", Integer.valueOf(posId)));
        p.add(NamedQueryParams.param("dDocNr", docNr));
        // ExternalId is also selected under the alias receiptItemExternalId, so callers can read
        // it by that name next to the ReceiptItem.* columns.
        return NamedQueryParams.query(conn, "SELECT ReceiptItem.ExternalId AS receiptItemExternalId, ReceiptItem.*"
                + " FROM ReceiptItem JOIN Receipt ON Receipt.PosId=ReceiptItem.PosId AND Receipt.ReceiptId=ReceiptItem.ReceiptId"
                + " WHERE Receipt.PosId=:dPosId AND Receipt.DocNr=:dDocNr ORDER BY ReceiptItem.ReceiptId, ReceiptItem.ReceiptItemId",
                p, null, close);
    }

    private static ArrayList<QueryParam2> params(int posId, int receiptId) {
        // A new list on every call, because callers append more parameters to it.
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dPosId", Integer.valueOf(posId)));
        p.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(receiptId)));
        return p;
    }
}
