/*
 * Reads the ReceiptPayment rows of one receipt and exposes each payment's form, currency and
 * amounts. Value and change are each held twice: in the reference currency and in the payment's
 * own currency.
 */
package pl.com.galnolix.pos72db;

import java.util.List;

import unnamed.Amount;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One ReceiptPayment row: a payment of a receipt in one form and currency.
 */
public class PaymentRecord extends RowEntity {

    public PaymentRecord() {
        super("ReceiptPayment", null, "PosId", "ReceiptId", "PaymentFormId", "CurrencyId");
    }

    public Integer getPosId() {
        return getInt("PosId");
    }

    public Integer getReceiptId() {
        return getInt("ReceiptId");
    }

    public int getPaymentForm() {
        Integer v = getInt("PaymentFormId");
        // A missing form id reads as 0, whereas getPosId and getReceiptId return null.
        return v == null ? 0 : v.intValue();
    }

    public int getCurrencyId() {
        Integer v = getInt("CurrencyId");
        return v == null ? 0 : v.intValue();
    }

    /** The paid value in the reference currency. */
    public Amount getValueRef() {
        return getAmount("Value");
    }

    public Amount getValueInCurrency() {
        return getAmount("ValueInCurrency");
    }

    /** The change in the reference currency. */
    public Amount getChangeRef() {
        return getAmount("Change");
    }

    public Amount getChangeInCurrency() {
        return getAmount("ChangeInCurrency");
    }

    /** The payments of the receipt. */
    public static List<PaymentRecord> findForReceipt(DbConnection3 conn, int posId, int receiptId, boolean close)
            throws DbException {
        // close is passed on to readAll, so callers choose whether this read ends the connection.
        List<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("dPosId", Integer.valueOf(posId)));
        params.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(receiptId)));
        // The query has no ORDER BY, so the database decides the order of the payments.
        return readAll(conn, "SELECT * FROM ReceiptPayment WHERE PosId=:dPosId AND ReceiptId=:dReceiptId", params,
                PaymentRecord::new, close);
    }
}
