/*
 * Holds one ReceiptPayment row keyed by PosId, ReceiptId, CurrencyId and PaymentFormId, with no
 * identity column. Setters store values and mark the columns changed, and save writes them through
 * RowEntity.
 */
package pl.com.galnolix.pos72db;

import unnamed.Amount;
import unnamed.DbConnection3;
import unnamed.DbException;

/** One ReceiptPayment row: one payment form of a receipt in one currency, with its change. */
public class ReceiptPaymentForm extends RowEntity {

    public ReceiptPaymentForm() {
        super("ReceiptPayment", null, "PosId", "ReceiptId", "CurrencyId", "PaymentFormId");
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

    public void setPaymentFormId(int value) {
        set("PaymentFormId", Integer.valueOf(value));
    }

    public void setValue(Amount value) {
        set("Value", value);
    }

    public void setValueInCurrency(Amount value) {
        set("ValueInCurrency", value);
    }

    public void setChange(Amount value) {
        set("Change", value);
    }

    public void setChangeInCurrency(Amount value) {
        set("ChangeInCurrency", value);
    }

    public void setDescription(String value) {
        set("Description", value);
    }

    /** With checkExisting the row of the same key is updated when it exists; otherwise it is inserted. */
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        // With checkExisting, existence is tested on all four keys; an update then writes only the
        // changed non-key columns such as Value or Change, so amounts left unset keep their stored
        // values.
        saveOrInsert(checkExisting, conn, close);
    }
}
