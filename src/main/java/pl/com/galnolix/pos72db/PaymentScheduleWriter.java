/*
 * Stores and reads the PaymentPlan instalments of one document for each schedule type. The shared
 * params helper splits a document id into PosId and ReceiptId. write deletes the type's rows and
 * then inserts one row on the same connection.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactories;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.QueryParam2;
import unnamed.RecordException;

/**
 * The payment schedule of a document (PaymentPlan): for a schedule type, the date by which it is
 * to be paid, the payment form type, the ordinal of the instalment and the payment term in days.
 */
public final class PaymentScheduleWriter {

    private PaymentScheduleWriter() {
    }

    /** Replaces the schedule of the type of the document by one instalment. */
    public static void write(DbConnection3 conn, ProductRef2 docId, int type, DatePeriod paymentToDate, Integer paymentFormType,
            int ordinal, int days, boolean close) throws DbException {
        try {
            // The key parameters are built first, so a malformed document id fails before anything
            // is deleted.
            ArrayList<QueryParam2> p = params(docId, type);
            // Deleting every row of the type, not just this ordinal, is what replaces the whole
            // schedule; rows of other types stay untouched.
            NamedQueryParams.execute(conn, "DELETE FROM PaymentPlan WHERE PosId=:dPosId AND ReceiptId=:dReceiptId AND Type=:dType",
                    p, "", false);
            p.add(NamedQueryParams.param("dOrdinal", Integer.valueOf(ordinal)));
            p.add(NamedQueryParams.param("dPaymentToDate", paymentToDate));
            p.add(NamedQueryParams.param("dPaymentFormType", paymentFormType));
            p.add(NamedQueryParams.param("dDays", Integer.valueOf(days)));
            // Both statements run with close false on one connection. If the INSERT fails, this
            // method does not restore the deleted rows.
            NamedQueryParams.execute(conn, "INSERT INTO PaymentPlan (PosId, ReceiptId, Type, Ordinal, PaymentToDate,"
                    + " PaymentFormType, Days) VALUES (:dPosId, :dReceiptId, :dType, :dOrdinal, :dPaymentToDate,"
                    + " :dPaymentFormType, :dDays)", p, "", false);
        } finally {
            if (close) {
                conn.close();
            }
        }
    }

    /** The first instalment of the type (PaymentToDate, PaymentFormType, Ordinal, Days), or null. */
    public static DataRecord read(DbConnection3 conn, ProductRef2 docId, int type, boolean close) throws DbException {
        // ORDER BY Ordinal puts the lowest ordinal first, so rows with ordinals 2 and 1 return the
        // one with 1.
        return NamedQueryParams.querySingle(conn, "SELECT * FROM PaymentPlan WHERE PosId=:dPosId AND ReceiptId=:dReceiptId"
                + " AND Type=:dType ORDER BY Ordinal", params(docId, type), null, close);
    }

    private static ArrayList<QueryParam2> params(ProductRef2 docId, int type) throws DbException {
        int[] ids;
        try {
            ids = IdentifierFactories.create().getIntArrayValue(docId);
        } catch (RecordException e) {
            // The parse failure becomes a DbException carrying the cause and its message, so
            // callers handle a single exception type.
            throw new DbException("Błędny identyfikator dokumentu: " + e.getMessage(), e);
        }
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        // Index 0 is bound as PosId and index 1 as ReceiptId, the same order the receipt mappers
        // use to build DocId.
        p.add(NamedQueryParams.param("dPosId", Integer.valueOf(ids[0])));
        p.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(ids[1])));
        p.add(NamedQueryParams.param("dType", Integer.valueOf(type)));
        return p;
    }
}
