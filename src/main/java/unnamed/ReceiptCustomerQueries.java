/*
 * Holds a single static query helper.
 */
package unnamed;

import java.util.Arrays;

// The customer of a receipt (DokKontr: DokId, KontrId).
public class ReceiptCustomerQueries {

    // The DokKontr row (KontrId) of the document, or null.
    public static DataRecord loadCustomer(int docId, DbConnection3 conn, boolean close) throws DbException {
        // The document id is bound as parameter 1, and close is passed on to querySingle
        // unchanged.
        return DbConnectionFactory.querySingle(conn, "SELECT KontrId FROM DokKontr WHERE DokId = ?",
                Arrays.asList(DbConnectionFactory.param(1, Integer.valueOf(docId))), null, close);
    }
}
