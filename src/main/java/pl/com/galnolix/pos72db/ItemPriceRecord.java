/*
 * Wraps one DocItemExt row keyed by PosId, ReceiptId and ReceiptItemId. Each setter only stores a
 * value under its column name in the inherited row; nothing reaches the database until save. The
 * three key setters must be called first, since save uses the key to decide between update and
 * insert.
 */
package pl.com.galnolix.pos72db;

import unnamed.Amount;
import unnamed.DbConnection3;
import unnamed.DbException;

/** One DocItemExt row: the prices and totals of one receipt item (PosId, ReceiptId, ReceiptItemId). */
public class ItemPriceRecord extends RowEntity {

    /**
     * Passes the table name and the three key columns to RowEntity.
     */
    public ItemPriceRecord() {
        super("DocItemExt", null, "PosId", "ReceiptId", "ReceiptItemId");
    }

    /**
     * Despite its name, this sets the PosId key column.
     */
    public void setSiteId(int value) {
        set("PosId", Integer.valueOf(value));
    }

    public void setReceiptId(int value) {
        set("ReceiptId", Integer.valueOf(value));
    }

    /**
     * Sets the ReceiptItemId key column.
     */
    public void setItemId(int value) {
        set("ReceiptItemId", Integer.valueOf(value));
    }

    /**
     * Amount values are stored as given, null included.
     */
    public void setCorrectedPurchasePriceBrutto(Amount value) {
        set("CorrectedPurchasePriceBrutto", value);
    }

    public void setCorrectedPurchasePriceNetto(Amount value) {
        set("CorrectedPurchasePriceNetto", value);
    }

    public void setCorrectedTotalPurchaseBrutto(Amount value) {
        set("CorrectedTotalPurchaseBrutto", value);
    }

    public void setCorrectedTotalPurchaseNetto(Amount value) {
        set("CorrectedTotalPurchaseNetto", value);
    }

    public void setCorrectedTotalRetailBrutto(Amount value) {
        set("CorrectedTotalRetailBrutto", value);
    }

    public void setCorrectedTotalRetailNetto(Amount value) {
        set("CorrectedTotalRetailNetto", value);
    }

    public void setDefaultPurchasePriceBrutto(Amount value) {
        set("DefaultPurchasePriceBrutto", value);
    }

    public void setDefaultPurchasePriceNetto(Amount value) {
        set("DefaultPurchasePriceNetto", value);
    }

    public void setOldRetailPriceBrutto(Amount value) {
        set("OldRetailPriceBrutto", value);
    }

    public void setOldRetailPriceNetto(Amount value) {
        set("OldRetailPriceNetto", value);
    }

    public void setOriginalQuantity(Amount value) {
        set("OriginalQuantity", value);
    }

    public void setOriginalTotalPurchaseBrutto(Amount value) {
        set("OriginalTotalPurchaseBrutto", value);
    }

    public void setOriginalTotalPurchaseNetto(Amount value) {
        set("OriginalTotalPurchaseNetto", value);
    }

    public void setOriginalTotalRetailBrutto(Amount value) {
        set("OriginalTotalRetailBrutto", value);
    }

    public void setOriginalTotalRetailNetto(Amount value) {
        set("OriginalTotalRetailNetto", value);
    }

    public void setPurchasePriceBrutto(Amount value) {
        set("PurchasePriceBrutto", value);
    }

    public void setPurchasePriceNetto(Amount value) {
        set("PurchasePriceNetto", value);
    }

    public void setRetailPriceBrutto(Amount value) {
        set("RetailPriceBrutto", value);
    }

    public void setRetailPriceNetto(Amount value) {
        set("RetailPriceNetto", value);
    }

    /**
     * Takes an Integer, so null can be stored in IsActive.
     */
    public void setActive(Integer value) {
        set("IsActive", value);
    }

    /**
     * The int flag is boxed into IsSourcePurchaseValueBrutto and cannot be null.
     */
    public void setSourcePurchaseValueBrutto(int value) {
        set("IsSourcePurchaseValueBrutto", Integer.valueOf(value));
    }

    /**
     * Writes the IsSourceRetailValueBrutto column, whatever the setter's name.
     */
    public void setSourceRetailMode(int value) {
        set("IsSourceRetailValueBrutto", Integer.valueOf(value));
    }

    /**
     * Integer parameter: null passes straight to the column.
     */
    public void setSourcePriceValueQuantity(Integer value) {
        set("IsSourcePriceValueQuantity", value);
    }

    /**
     * Writes IsPriceRetailPurchase; null is allowed.
     */
    public void setPriceRetailPurchase(Integer value) {
        set("IsPriceRetailPurchase", value);
    }

    /** With checkExisting the row of the same key is updated when it exists; otherwise it is inserted. */
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        // Delegates to saveOrInsert; without checkExisting an existing key may make the insert
        // fail in the database.
        saveOrInsert(checkExisting, conn, close);
    }
}
