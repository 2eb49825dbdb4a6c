/*
 * Static front with no logic of its own. findByCode saves the self-service document through
 * SsDocumentStore and returns its result, and isTrainingMode returns DbLibDocument.isUnlinked.
 */
package pl.com.galnolix.pos72db;

import unnamed.ConnectionException;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.ProductRef2;

/** The self-service (SS) document save and the safe-open check, as PosPremiumController calls them. */
public class ItemCodeDb {

    public static DataRecord findByCode(DataRecord document, ProductRef2 pumpId, ProductRef2 siteId,
            ProductRef2 operatorId, String userName, DbConnection3 session, boolean newTransaction, boolean doCommit)
            throws DbException, ConnectionException {
        // Every flag is passed on unchanged, so transaction, commit and closing are decided by
        // saveSsDocument alone.
        return SsDocumentStore.saveSsDocument(document, pumpId, siteId, operatorId, userName, session, newTransaction,
                doCommit);
    }

    /** True when the newest safe-open document (type 21) has no linked close. */
    public static boolean isTrainingMode(DbConnection3 session, boolean close) throws DbException {
        return DbLibDocument.isUnlinked(session, close);
    }
}
