/*
 * Thin entry points that forward their arguments unchanged to DbLibDocument. One writes a transfer
 * and returns the callee's record, and the other returns the last stored document of a given type.
 * Exceptions from the callees propagate as they are.
 */
package pl.com.galnolix.pos72db;

import unnamed.ConnectionException;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.ProductRef2;

/** The card transfer and the last safe-status document of the POS database, as PosPremiumController reads them. */
public class ReceiptItemSearch {

    /** Writes a card transfer (DbLibDocument.writeCashTransfer). */
    public static DataRecord find(DataRecord transfer, String userName, ProductRef2 operatorId, ProductRef2 posId,
            DbConnection3 session, boolean singleTransaction, boolean autoCommit, boolean autoFinished,
            boolean releaseGroups) throws DbException, ConnectionException {
        return DbLibDocument.writeCashTransfer(transfer, userName, operatorId, posId, session, singleTransaction,
                autoCommit, autoFinished, releaseGroups);
    }

    /** The last stored document of the type (22: the safe status). */
    public static DataRecord loadDefault(DbConnection3 session, int type, boolean singleTransaction) throws DbException {
        // The singleTransaction flag is passed straight through; this class opens and closes no
        // connection itself.
        return DbLibDocument.loadLastReceiptOfType(session, type, singleTransaction);
    }
}
