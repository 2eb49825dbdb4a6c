/*
 * Loads the ReceiptPoints rows of one receipt into a list of records and wraps it under
 * LoyaltyPointsTable in a new map. Only RuleId, Type, Number_1, CouponCode and Ordinal are read.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.ValueType;

/** Reads the loyalty points rows of a receipt (ReceiptPoints). */
public class LoyaltyPointsDao {

    /** A record whose LoyaltyPointsTable lists the receipt's ReceiptPoints rows in Ordinal order. */
    public static DataMap load(int posId, int receiptId, DbConnection3 conn, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dPosId", Integer.valueOf(posId)));
        p.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(receiptId)));
        DataList points = new DataList(ValueType.STRUCT);
        // The close flag goes to the query call, which decides when the connection closes. The
        // cursor itself is always closed in the finally block, even if reading a row fails.
        RecordCursor c = NamedQueryParams.query(conn, "SELECT RuleId, Type, Number_1, CouponCode, Ordinal FROM ReceiptPoints"
                + " WHERE PosId=:dPosId AND ReceiptId=:dReceiptId ORDER BY Ordinal", p, null, close);
        try {
            while (c.next()) {
                points.add(c.getRecord());
            }
        } finally {
            c.close();
        }
        DataMap m = new DataMap();
        m.put("LoyaltyPointsTable", points);
        return m;
    }
}
