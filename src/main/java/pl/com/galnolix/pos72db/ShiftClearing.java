/*
 * Holds one settlement row of CashierClearing as named column values kept by RowEntity. Setters
 * write a shift's counts and totals under their column names, save writes the row, and load reads
 * one back by CCId, cashier and shift. Most setters add the Total prefix to their column name; the
 * setters whose columns are named differently are noted where they appear.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.Amount;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One CashierClearing row: the settlement of a cashier's shift (CCId generated on insert). The
 * document type is the Type column; Type (1 for a new clearing) is the IsActive flag.
 */
public class ShiftClearing extends RowEntity {

    public ShiftClearing() {
        super("CashierClearing", "CCId", "CCId");
    }

    /** CCId. */
    public int getId() {
        // If getInt gives null, unboxing it here throws NullPointerException.
        return getInt("CCId").intValue();
    }

    public void setCashierId(Integer value) {
        set("CashierId", value);
    }

    public void setShiftId(Integer value) {
        set("ShiftId", value);
    }

    public void setOperatorId(Integer value) {
        set("OperatorId", value);
    }

    /**
     * Writes the Type column, which holds the document type.
     */
    public void setDocType(Integer value) {
        set("Type", value);
    }

    /**
     * Writes IsActive, not Type; calling this where setDocType was meant stores the document type
     * in the wrong column.
     */
    public void setType(Integer value) {
        set("IsActive", value);
    }

    public void setShiftStart(DatePeriod value) {
        set("ShiftStart", value);
    }

    public void setShiftStop(DatePeriod value) {
        set("ShiftStop", value);
    }

    public void setTotalCashIn(Amount value) {
        set("TotalCashIn", value);
    }

    public void setTotalCashOut(Amount value) {
        set("TotalCashOut", value);
    }

    public void setTotalDiscount(Amount value) {
        set("TotalDiscount", value);
    }

    /**
     * Stores into TotalReceiptCount; the receipt, cancellation and storno counters below also gain
     * the Total prefix.
     */
    public void setReceiptCount(Integer value) {
        set("TotalReceiptCount", value);
    }

    public void setCanceledReceiptCount(Integer value) {
        set("TotalCanceledReceiptCount", value);
    }

    public void setCanceledReceiptValue(Amount value) {
        set("TotalCanceledReceiptValue", value);
    }

    public void setStornoCount(Integer value) {
        set("TotalStornoCount", value);
    }

    public void setStornoValue(Amount value) {
        set("TotalStornoValue", value);
    }

    public void setDeposit(Amount value) {
        set("TotalDeposit", value);
    }

    public void setDepositReturned(Amount value) {
        set("TotalDepositReturned", value);
    }

    public void setDrawerOpenCount(Integer value) {
        set("TotalDrawerOpenCount", value);
    }

    /**
     * Takes an Amount rather than an Integer for the break time in seconds stored in
     * TotalBreakInSec.
     */
    public void setBreakInSec(Amount value) {
        set("TotalBreakInSec", value);
    }

    /**
     * The three receipt-by-payment counts drop the With from their setter names:
     * TotalReceiptCashCount, TotalReceiptCardCount and TotalReceiptCouponCount.
     */
    public void setReceiptWithCashCount(Integer value) {
        set("TotalReceiptCashCount", value);
    }

    public void setReceiptWithCardCount(Integer value) {
        set("TotalReceiptCardCount", value);
    }

    public void setReceiptWithCouponCount(Integer value) {
        set("TotalReceiptCouponCount", value);
    }

    public void setBillCount(Integer value) {
        set("TotalBillCount", value);
    }

    public void setBillValue(Amount value) {
        set("TotalBillValue", value);
    }

    public void setPrepaidCount(Integer value) {
        set("TotalPrepaidCount", value);
    }

    public void setPrepaidValue(Amount value) {
        set("TotalPrepaidValue", value);
    }

    public void setPercentDiscount(Amount value) {
        set("TotalPercentDiscount", value);
    }

    public void setValueDiscount(Amount value) {
        set("TotalValueDiscount", value);
    }

    /**
     * ExternalId and AutoShiftClearingType are stored under their own names, without the Total
     * prefix.
     */
    public void setExternalId(String value) {
        set("ExternalId", value);
    }

    public void setAutoShiftClearingType(Integer value) {
        set("AutoShiftClearingType", value);
    }

    /**
     * Takes an Amount rather than an Integer, written to TotalReceiptItemsSaleCount.
     */
    public void setReceiptItemsCount(Amount value) {
        set("TotalReceiptItemsSaleCount", value);
    }

    /**
     * Writes TotalDiscountedReceiptCount.
     */
    public void setReceiptWithDiscountCount(Integer value) {
        set("TotalDiscountedReceiptCount", value);
    }

    public void setInvoiceToReceiptCount(Integer value) {
        set("TotalInvoiceToReceiptCount", value);
    }

    public void setRefundToReceiptCount(Integer value) {
        set("TotalRefundToReceiptCount", value);
    }

    public void setInvoiceToReceipt(Amount value) {
        set("TotalInvoiceToReceipt", value);
    }

    public void setInvoiceVatCount(Integer value) {
        set("TotalInvoiceVatCount", value);
    }

    public void setInvoiceVat(Amount value) {
        set("TotalInvoiceVat", value);
    }

    /** With checkExisting the stored clearing of the same CCId is updated; otherwise it is inserted. */
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        saveOrInsert(checkExisting, conn, close);
    }

    /** The clearing of that id, cashier and shift; DbException when there is none. */
    public static ShiftClearing load(DbConnection3 conn, int clearingId, int cashierId, int shiftId, boolean close)
            throws DbException {
        // All three keys must match, so a CCId that belongs to another cashier or shift gives no
        // row.
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dCCId", Integer.valueOf(clearingId)));
        p.add(NamedQueryParams.param("dCashierId", Integer.valueOf(cashierId)));
        p.add(NamedQueryParams.param("dShiftId", Integer.valueOf(shiftId)));
        ArrayList<ShiftClearing> list = readAll(conn, "SELECT * FROM CashierClearing WHERE CCId=:dCCId"
                + " AND CashierId=:dCashierId AND ShiftId=:dShiftId", p, ShiftClearing::new, close);
        // When nothing matches, it throws with the CCId in the message, so callers never get null
        // back; when several rows match, the first one read is returned.
        if (list.isEmpty()) {
            throw new DbException("Brak rozliczenia kasjera CCId=" + clearingId);
        }
        return list.get(0);
    }

    @Override
    boolean hasLastUpdate() {
        return true;
    }
}
