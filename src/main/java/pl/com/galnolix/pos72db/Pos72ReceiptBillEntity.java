/*
 * Maps bills paid on a receipt to typed accessors over ReceiptBill. The money columns Value,
 * Interest and Fee are Amounts, while Reason, Issuer and Barcode are text. A write always produces
 * a new row, and a read filters by the receipt ids set on the entity.
 */
package pl.com.galnolix.pos72db;

import unnamed.Amount;
import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * One ReceiptBill row: a bill paid on a receipt (value, interest, fee, issuer, reason, barcode);
 * BillId is generated. After select the entity walks the bills of a receipt with next().
 */
public class Pos72ReceiptBillEntity extends RowEntity {

    public Pos72ReceiptBillEntity() {
        // BillId is the generated column and the sole key, so a bill is addressed by its own id,
        // not by its receipt.
        super("ReceiptBill", "BillId", "BillId");
    }

    public void setPosId(Integer value) {
        set("PosId", value);
    }

    public void setReceiptId(Integer value) {
        set("ReceiptId", value);
    }

    public void setValue(Amount value) {
        set("Value", value);
    }

    public Amount getValue() {
        return getAmount("Value");
    }

    public void setInterest(Amount value) {
        set("Interest", value);
    }

    public Amount getInterest() {
        return getAmount("Interest");
    }

    public void setFee(Amount value) {
        set("Fee", value);
    }

    public Amount getFee() {
        return getAmount("Fee");
    }

    public void setReason(String value) {
        set("Reason", value);
    }

    public String getReason() {
        return getStr("Reason");
    }

    public void setIssuer(String value) {
        set("Issuer", value);
    }

    public String getIssuer() {
        return getStr("Issuer");
    }

    public void setBarcode(String value) {
        set("Barcode", value);
    }

    public String getBarcode() {
        return getStr("Barcode");
    }

    /** Inserts the bill as a new row. */
    public void save(DbConnection3 conn, String user, boolean close, String[] nullColumns) throws DbException {
        set("BillId", null);
        // BillId is cleared just before, so every save inserts a new row, even for an entity
        // filled by select; two saves add two bills.
        insertRow(conn, close);
    }

    /** Reads the bills of the receipt (PosId, ReceiptId) in id order. */
    public void select(DbConnection3 conn, boolean close) throws DbException {
        // PosId and ReceiptId must be set first, since they are the filter columns; BillId gives
        // the order.
        selectRows(conn, close, "BillId", "PosId", "ReceiptId");
    }
}
