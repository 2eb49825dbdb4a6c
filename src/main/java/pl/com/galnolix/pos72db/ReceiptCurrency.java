/*
 * Wraps one ReceiptCurrency row as a RowEntity keyed by PosId, ReceiptId and CurrencyId, with
 * setters for the rate and the two totals, and saves it through saveOrInsert.
 */
package pl.com.galnolix.pos72db;

import unnamed.Amount;
import unnamed.DbConnection3;
import unnamed.DbException;

/** One ReceiptCurrency row: the total of a receipt in one currency and its rate. */
public class ReceiptCurrency extends RowEntity {

    public ReceiptCurrency() {
        super("ReceiptCurrency", null, "PosId", "ReceiptId", "CurrencyId");
    }

    public void setPosId(int value) {
        set("PosId", Integer.valueOf(value));
    }

    public void setReceiptId(int value) {
        set("ReceiptId", Integer.valueOf(value));
    }

    public void setCurrencyId(int value) {
        set("CurrencyId", Integer.valueOf(value));
    }

    /**
     * The Amount is passed to set as it is, whereas ReceiptCoupon converts its amounts to
     * BigDecimal first.
     */
    public void setCurrencyRate(Amount value) {
        set("CurrencyRate", value);
    }

    public void setTotal(Amount value) {
        set("Total", value);
    }

    public void setTotalInCurrency(Amount value) {
        set("TotalInCurrency", value);
    }

    /** With checkExisting the row of the same key is updated when it exists; otherwise it is inserted. */
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        saveOrInsert(checkExisting, conn, close);
    }
}
