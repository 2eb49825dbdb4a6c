/*
 * Maps one AddReceiptOperator row onto RowEntity, keyed by PosId, ReceiptId and OperatorId and
 * with no identity column. Instances are filled by setters and saved, or read back in bulk by
 * findForReceipt. delete removes every row of one receipt, and both statements share the parameter
 * list built by params.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One AddReceiptOperator row: an additional (external) operator of a receipt.
 */
public class ReceiptLink extends RowEntity {

    public ReceiptLink() {
        super("AddReceiptOperator", null, "PosId", "ReceiptId", "OperatorId");
    }

    public void setPosId(int value) {
        set("PosId", Integer.valueOf(value));
    }

    public void setReceiptId(int value) {
        set("ReceiptId", Integer.valueOf(value));
    }

    public void setOperatorId(Integer value) {
        set("OperatorId", value);
    }

    public Integer getOperatorId() {
        return getInt("OperatorId");
    }

    /** With checkExisting the same row is not inserted twice; without it the row is inserted. */
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        // With checkExisting an existing row is left as it is: every column this class sets is a
        // key, so updateRow finds nothing to write and returns 0 without running any SQL.
        saveOrInsert(checkExisting, conn, close);
    }

    /** The additional operators of the receipt. */
    public static ArrayList<ReceiptLink> findForReceipt(DbConnection3 conn, int posId, int receiptId, boolean close)
            throws DbException {
        // Rows come back ordered by OperatorId, each as its own entity; the list is empty when the
        // receipt has none.
        return readAll(conn, "SELECT * FROM AddReceiptOperator WHERE PosId=:dPosId AND ReceiptId=:dReceiptId ORDER BY OperatorId",
                params(posId, receiptId), ReceiptLink::new, close);
    }

    /** Removes the additional operators of the receipt. */
    public static void delete(DbConnection3 conn, int posId, int receiptId, boolean close) throws DbException {
        NamedQueryParams.execute(conn, "DELETE FROM AddReceiptOperator WHERE PosId=:dPosId AND ReceiptId=:dReceiptId",
                params(posId, receiptId), "", close);
    }

    private static ArrayList<QueryParam2> params(int posId, int receiptId) {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dPosId", Integer.valueOf(posId)));
        p.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(receiptId)));
        return p;
    }
}
