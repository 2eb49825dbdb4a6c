/*
 * A static-only helper that forwards to OperatorShiftDb: one call reports the shift flag, and the
 * other resolves the latest shift id for an operator.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.DatabaseException;
import unnamed.DbConnection3;
import unnamed.ProductRef2;

// Looks up an operator's latest shift (TDbLibOperatorShift), online or against the local database.
final class RefLookup {

    private RefLookup() {
    }

    /**
     * True when OperatorShiftDb's shift flag is set.
     */
    static boolean isOffline() {
        return OperatorShiftDb.getShiftFlag();
    }

    // the operator's latest shift id (a null ref when there is none)
    static ProductRef2 resolve(DbConnection3 connection, ProductRef2 operatorId, boolean useCurrent) throws DatabaseException {
        return OperatorShiftDb.findLatestShiftId(connection, operatorId, useCurrent);
    }
}
