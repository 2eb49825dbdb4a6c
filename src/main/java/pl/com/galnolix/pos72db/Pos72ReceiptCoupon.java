/*
 * Stores coupons given on a receipt in ReceiptCoupon and reads them back per receipt. A coupon can
 * be built from a DataRecord, which fills only the four coupon columns, and then saved as a new
 * row. findCouponCodes sets the receipt ids, runs select and drains next() into a list of coupon
 * numbers.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * One ReceiptCoupon row: a coupon (number and type) given on a receipt; CouponId is generated.
 * After select the entity walks the coupons of a receipt with next().
 */
public class Pos72ReceiptCoupon extends RowEntity {

    public Pos72ReceiptCoupon() {
        // CouponId is generated and is the only key.
        super("ReceiptCoupon", "CouponId", "CouponId");
    }

    /** A coupon with the coupon columns the record has. */
    public Pos72ReceiptCoupon(DataRecord record) {
        this();
        // CouponId is not among the copied columns, so a coupon built from a record of another
        // receipt still saves as a new row.
        fillColumns(record, "PosId", "ReceiptId", "CouponNumber", "CouponType");
    }

    public void setPosId(Integer value) {
        set("PosId", value);
    }

    public void setReceiptId(Integer value) {
        set("ReceiptId", value);
    }

    /** The coupon number. */
    public void setCode(String value) {
        set("CouponNumber", value);
    }

    public String getCouponCode() {
        return getStr("CouponNumber");
    }

    public void setType(int value) {
        set("CouponType", Integer.valueOf(value));
    }

    /** Inserts the coupon as a new row (each save adds one). */
    public void save(DbConnection3 conn, String user, boolean close, String[] nullColumns) throws DbException {
        set("CouponId", null);
        // CouponId is cleared just before, so the insert makes a new row even after select or a
        // copied record.
        insertRow(conn, close);
    }

    /** Reads the coupons of the receipt (PosId, ReceiptId) in id order. */
    public void select(DbConnection3 conn, boolean close) throws DbException {
        selectRows(conn, close, "CouponId", "PosId", "ReceiptId");
    }

    /** The coupon numbers of the receipt in id order. */
    public static ArrayList<String> findCouponCodes(DbConnection3 conn, int posId, int receiptId, boolean close) throws DbException {
        Pos72ReceiptCoupon c = new Pos72ReceiptCoupon();
        c.setPosId(Integer.valueOf(posId));
        c.setReceiptId(Integer.valueOf(receiptId));
        c.select(conn, close);
        ArrayList<String> codes = new ArrayList<String>();
        // A receipt with no coupons gives an empty list, not null.
        while (c.next()) {
            codes.add(c.getCouponCode());
        }
        return codes;
    }
}
