/*
 * Holds one ReceiptCurrency row keyed by PosId, ReceiptId and CurrencyId; the rate goes to
 * CurrencyRate and the amounts go to Total and TotalInCurrency.
 */
package pl.com.galnolix.pos72db;

import unnamed.Amount;
import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * One ReceiptCurrency row: the amount of a receipt in one currency and its rate.
 */
class ReceiptRateRecord extends RowEntity {

    ReceiptRateRecord() {
        super("ReceiptCurrency", null, "PosId", "ReceiptId", "CurrencyId");
    }

    void setPosId(int value) {
        set("PosId", Integer.valueOf(value));
    }

    void setReceiptId(int value) {
        set("ReceiptId", Integer.valueOf(value));
    }

    void setCurrencyId(int value) {
        set("CurrencyId", Integer.valueOf(value));
    }

    void setRate(Amount value) {
        set("CurrencyRate", value);
    }

    /** Total. */
    void setAmount(Amount value) {
        set("Total", value);
    }

    /** TotalInCurrency. */
    void setCurrencyAmount(Amount value) {
        set("TotalInCurrency", value);
    }

    /** With checkExisting the row of the same receipt and currency is updated; otherwise it is inserted. */
    void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        // An existing row with the same three keys gets only the columns set since creation or the
        // last write; otherwise all set columns are inserted.
        saveOrInsert(checkExisting, conn, close);
    }
}
