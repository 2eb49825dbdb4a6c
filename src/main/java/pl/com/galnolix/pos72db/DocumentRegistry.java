/*
 * Forwards receipt number reservation and fiscal print updates to DbLibDocument, with the
 * arguments unchanged and no logic of its own.
 */
package pl.com.galnolix.pos72db;

import unnamed.ConnectionException;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.ProductRef2;

/** Document numbers and fiscal print data of receipts, as PosPremiumController calls them. */
public class DocumentRegistry {

    /** Reserves the next system number of a receipt of the POS. */
    public static int nextNumber(String userName, ProductRef2 operatorId, ProductRef2 storeId, ProductRef2 posId,
            DbConnection3 session) throws DbException, ConnectionException {
        return DbLibDocument.reserveReceiptSystemNumber(userName, operatorId, storeId, posId, session);
    }

    public static void updateFiscalPrintInfo(ProductRef2 receiptId, DataRecord info, DbConnection3 session,
            boolean singleTransaction) throws DbException, ConnectionException {
        // The session and singleTransaction are passed as given; this class opens, commits and
        // closes nothing itself.
        DbLibDocument.updateFiscalPrintInfo(receiptId, info, session, singleTransaction);
    }
}
