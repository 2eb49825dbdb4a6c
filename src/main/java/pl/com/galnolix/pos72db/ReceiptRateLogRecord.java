/*
 * Holds one ReceiptPayment row under setter names that differ from its columns; the comment on
 * each setter names its column. It writes the same table and key columns as ReceiptPaymentForm,
 * only listed in another order, so either class matches rows the other wrote.
 */
package pl.com.galnolix.pos72db;

import unnamed.Amount;
import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * One ReceiptPayment row: a payment of a receipt in a payment form (the document id) and currency,
 * with its change and description.
 */
class ReceiptRateLogRecord extends RowEntity {

    ReceiptRateLogRecord() {
        super("ReceiptPayment", null, "PosId", "ReceiptId", "PaymentFormId", "CurrencyId");
    }

    void setPosId(int value) {
        set("PosId", Integer.valueOf(value));
    }

    void setReceiptId(int value) {
        set("ReceiptId", Integer.valueOf(value));
    }

    /** The payment form (PaymentFormId). */
    void setDocumentId(int value) {
        set("PaymentFormId", Integer.valueOf(value));
    }

    void setCurrencyId(int value) {
        set("CurrencyId", Integer.valueOf(value));
    }

    /** Value. */
    void setAmount(Amount value) {
        set("Value", value);
    }

    /** ValueInCurrency. */
    void setCurrencyAmount(Amount value) {
        set("ValueInCurrency", value);
    }

    /** Change. */
    void setCorrectionAmount(Amount value) {
        set("Change", value);
    }

    /** ChangeInCurrency. */
    void setCorrectionCurrencyAmount(Amount value) {
        set("ChangeInCurrency", value);
    }

    void setDescription(String value) {
        set("Description", value);
    }

    /** With checkExisting the row of the same payment form and currency is updated; otherwise it is inserted. */
    void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        // The key values set before saving decide which row is tested and updated; an update
        // writes only the changed non-key columns.
        saveOrInsert(checkExisting, conn, close);
    }
}
