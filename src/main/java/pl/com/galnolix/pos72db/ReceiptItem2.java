/*
 * Adds document columns to the ReceiptItem entity, each stored under its own column name: state,
 * price level, ordinal, the linked external item, remaining quantity, old and new retail price,
 * expiry date, calculation type and total difference. save here chooses insert or update through
 * saveOrInsert rather than through ReceiptItem's saveRow, and returns the id as an int.
 */
package pl.com.galnolix.pos72db;

import unnamed.Amount;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * A ReceiptItem row written by the document import and the back-office document code.
 */
public class ReceiptItem2 extends ReceiptItem {

    /** State of the document item (State), 0 for a new one. */
    public void setState(int value) {
        set("State", Integer.valueOf(value));
    }

    public Integer getState() {
        return getInt("State");
    }

    public void setPriceLevel(Integer value) {
        set("PriceLevel", value);
    }

    public Integer getPriceLevel() {
        return getInt("PriceLevel");
    }

    /** Position of the item on the document (Ordinal). */
    public void setOrdinal(Integer value) {
        set("Ordinal", value);
    }

    public Integer getOrdinal() {
        return getInt("Ordinal");
    }

    /** The item of another (external) document this item refers to (ExtReceiptItemId). */
    public void setExtReceiptItemId(int value) {
        set("ExtReceiptItemId", Integer.valueOf(value));
    }

    public Integer getExtReceiptItemId() {
        return getInt("ExtReceiptItemId");
    }

    public void setRemainingQuantity(Amount value) {
        set("RemainingQuantity", value);
    }

    public Amount getRemainingQuantity() {
        return getAmount("RemainingQuantity");
    }

    /** Gross retail price before the document (OldRetailPrice). */
    public void setOldRetailPrice(Amount value) {
        set("OldRetailPrice", value);
    }

    public Amount getOldRetailPrice() {
        return getAmount("OldRetailPrice");
    }

    /** Gross retail price set by the document (RetailPrice). */
    public void setRetailPrice(Amount value) {
        set("RetailPrice", value);
    }

    public Amount getRetailPrice() {
        return getAmount("RetailPrice");
    }

    public void setExpireDate(DatePeriod value) {
        set("ExpireDate", value);
    }

    public DatePeriod getExpireDate() {
        return getPeriod("ExpireDate");
    }

    /** How the item values were calculated (CalcType), 0 by default. */
    public void setCalcType(Integer value) {
        set("CalcType", value);
    }

    public Integer getCalcType() {
        return getInt("CalcType");
    }

    /**
     * Original minus corrected gross retail value of the item (TotalDifference); summed over the
     * items it is the balance of a corrected document.
     */
    public void setTotalDifference(Amount value) {
        set("TotalDifference", value);
    }

    public Amount getTotalDifference() {
        return getAmount("TotalDifference");
    }

    /**
     * With checkExisting the item of the same ReceiptItemId is updated when stored, otherwise the
     * item is inserted. Returns the ReceiptItemId.
     */
    public int save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        saveOrInsert(checkExisting, conn, close);
        // The id must be set by this point, either by the caller or by the insert, because
        // intValue is called on it.
        return getReceiptItemId().intValue();
    }
}
