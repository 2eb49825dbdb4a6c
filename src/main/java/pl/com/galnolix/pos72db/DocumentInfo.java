/*
 * Reads the issue date and the first value of a receipt's DocExt row with one parameterised query
 * and keeps them as an immutable pair. find is the only way to get an instance, because the
 * constructor is private and takes the query's record. A missing row gives null rather than an
 * empty object.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * The external-document data of a stored receipt (table DocExt): issue date and value.
 */
public class DocumentInfo {

    private final DatePeriod issueDate;
    private final Amount value;

    private DocumentInfo(DataRecord r) {
        this.issueDate = DateUtils.fromDate(r.getDate("IssueDateTime"));
        // A NULL Value1 becomes AmountFactory.ZERO, so getValue never returns null for a found
        // row.
        this.value = r.getValue("Value1") == null ? AmountFactory.ZERO : AmountFactory.of(r.getValue("Value1"));
    }

    /** The DocExt row of the receipt, or null. */
    public static DocumentInfo find(DbConnection3 conn, int posId, int receiptId, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dPosId", Integer.valueOf(posId)));
        p.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(receiptId)));
        DataRecord r = NamedQueryParams.querySingle(conn, "SELECT IssueDateTime, Value1 FROM DocExt WHERE PosId=:dPosId AND ReceiptId=:dReceiptId", p, null, close);
        return r == null ? null : new DocumentInfo(r);
    }

    public DatePeriod getIssueDate() {
        return issueDate;
    }

    public Amount getValue() {
        return value;
    }
}
