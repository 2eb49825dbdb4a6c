/*
 * Wraps one ReceiptPaymentCoupon row as a RowEntity keyed by five columns. Setters store values by
 * column name, converting Amount to BigDecimal and DatePeriod to a timestamp. Getters read the
 * values back, some under other names: getCode reads Barcode, getType reads CouponType and getTime
 * reads TransactionTime. save either inserts or updates the row, and readAll loads the coupons of
 * one payment in Ordinal order.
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
 * One ReceiptPaymentCoupon row: a coupon (voucher) taken as payment in one currency and payment form
 * of a receipt, with the service that issued it and its transaction.
 */
public class ReceiptCoupon extends RowEntity {

    public ReceiptCoupon() {
        super("ReceiptPaymentCoupon", null, "PosId", "ReceiptId", "CurrencyId", "PaymentFormId", "Ordinal");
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

    public void setOrdinal(int value) {
        set("Ordinal", Integer.valueOf(value));
    }

    public void setBarcode(String value) {
        set("Barcode", value);
    }

    public String getCode() {
        return getStr("Barcode");
    }

    public void setCouponType(int value) {
        set("CouponType", Integer.valueOf(value));
    }

    public int getType() {
        // A missing CouponType reads as 0, so callers never get null here.
        Integer type = getInt("CouponType");
        return type == null ? 0 : type.intValue();
    }

    public void setValue(Amount value) {
        set("CouponValue", value == null ? null : value.toBigDecimal());
    }

    public Amount getValue() {
        return getAmount("CouponValue");
    }

    public void setServiceName(String value) {
        set("ServiceName", value);
    }

    public String getServiceName() {
        return getStr("ServiceName");
    }

    public void setTransactionId(String value) {
        set("TransactionId", value);
    }

    public String getTransactionId() {
        return getStr("TransactionId");
    }

    public void setTransactionTime(DatePeriod value) {
        set("TransactionTime", value == null ? null : value.toTimestamp());
    }

    public DatePeriod getTime() {
        return getPeriod("TransactionTime");
    }

    // Inserts the coupon (isNew) or writes its changed columns to the row of its key.
    public void save(boolean isNew, DbConnection3 conn, boolean close) throws DbException {
        // The caller chooses between insert and update; no lookup is made here to decide.
        if (isNew) {
            insertRow(conn, close);
        } else {
            updateRow(conn, close);
        }
    }

    // The coupons of one payment (currency and payment form) of the receipt, in their order.
    public static ArrayList<ReceiptCoupon> readAll(DbConnection3 conn, int posId, int receiptId, int currencyId,
            int paymentFormId, boolean close) throws DbException {
        // Four named parameters fill the :d placeholders, and the rows are built with
        // ReceiptCoupon::new.
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("dPosId", Integer.valueOf(posId)));
        params.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(receiptId)));
        params.add(NamedQueryParams.param("dCurrencyId", Integer.valueOf(currencyId)));
        params.add(NamedQueryParams.param("dPaymentFormId", Integer.valueOf(paymentFormId)));
        return readAll(conn, "SELECT * FROM ReceiptPaymentCoupon WHERE PosId=:dPosId AND ReceiptId=:dReceiptId"
                + " AND CurrencyId=:dCurrencyId AND PaymentFormId=:dPaymentFormId ORDER BY Ordinal", params,
                ReceiptCoupon::new, close);
    }
}
