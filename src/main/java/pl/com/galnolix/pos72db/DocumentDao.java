/*
 * Static helpers over the Receipt and Customer tables. Receipt ids arrive as composite ProductRef2
 * identifiers, which receiptParams splits into PosId and ReceiptId, while customer ids are single
 * int identifiers. Each method builds named parameters, runs one statement through
 * NamedQueryParams and passes the close flag on; readSince only forwards to DbLibDocument.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.QueryParam2;
import unnamed.RecordException;

/** Document and customer reads of PosPremiumController, and the AndroBiller flag of a receipt (Receipt.AndroBiller). */
public class DocumentDao {

    /** The sales of the product since the date (DbLibDocument.findProductSales). */
    public static DataRecord readSince(DbConnection3 conn, int productId, DatePeriod since, boolean notDelivered,
            boolean newTransaction) {
        return DbLibDocument.findProductSales(conn, productId, since, notDelivered, newTransaction);
    }

    /** The last change (LastUpdate) of the customer; null when there is no such customer. */
    public static DatePeriod readLastUpdate(ProductRef2 customerId, DbConnection3 conn, boolean close)
            throws DbException, RecordException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        // The customer identifier is turned into its int by a new factory from ids().
        p.add(NamedQueryParams.param("dCustomerId", Integer.valueOf(ids().getIntValue(customerId))));
        DataRecord r = NamedQueryParams.querySingle(conn, "SELECT LastUpdate FROM Customer WHERE CustomerId=:dCustomerId",
                p, null, close);
        // A customer whose LastUpdate is null also gives null, so null does not prove the customer
        // is absent.
        return r == null || r.getDate("LastUpdate") == null ? null : DateUtils.fromDate(r.getDate("LastUpdate"));
    }

    /** Clears the receipt's AndroBiller flag (the receipt came from the mobile biller and is now taken over). */
    public static void setFlag(ProductRef2 receiptId, DbConnection3 conn, boolean close) throws DbException, RecordException {
        // Writes 0 without reading the flag first, so calling it twice leaves the same result.
        NamedQueryParams.execute(conn, "UPDATE Receipt SET AndroBiller=0 WHERE PosId=:dPosId AND ReceiptId=:dReceiptId",
                receiptParams(receiptId), "", close);
    }

    /** True when the receipt's AndroBiller flag is set (1). */
    public static boolean isFlagSet(ProductRef2 receiptId, DbConnection3 conn, boolean close) throws DbException, RecordException {
        DataRecord r = NamedQueryParams.querySingle(conn, "SELECT AndroBiller FROM Receipt WHERE PosId=:dPosId"
                + " AND ReceiptId=:dReceiptId", receiptParams(receiptId), null, close);
        Object v = r == null ? null : RowEntity.valueOf(r, "AndroBiller");
        // Only a Number equal to 1 counts; a missing receipt, null, 0, 2 or a non-numeric value
        // all give false.
        return v instanceof Number && ((Number) v).intValue() == 1;
    }

    private static ArrayList<QueryParam2> receiptParams(ProductRef2 receiptId) throws RecordException {
        // The identifier must hold at least two ints, PosId first and then ReceiptId; for example,
        // [3, 150] binds dPosId=3 and dReceiptId=150.
        int[] key = ids().getIntArrayValue(receiptId);
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dPosId", Integer.valueOf(key[0])));
        p.add(NamedQueryParams.param("dReceiptId", Integer.valueOf(key[1])));
        return p;
    }

    private static IdentifierFactory ids() {
        // Creates a new factory on every call; this class caches nothing.
        return IdentifierFactories.create();
    }
}
