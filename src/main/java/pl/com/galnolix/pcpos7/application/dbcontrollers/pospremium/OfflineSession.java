/*
 * Holds no state of its own: every method is a one-line delegate to OperatorShiftDb. The offline
 * flag, shift and cashier read here are the ones OperatorShiftDb holds at the time of the call.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ConfigException;
import unnamed.DatabaseException;
import unnamed.DbConnection3;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;

// The process-wide cashier session of the POS database (TDbLibOperatorShift state): offline flag,
// current shift and cashier, log-in check and log-out; kept by OperatorShiftDb.
final class OfflineSession {

    /**
     * Private so the class is used only through its static methods.
     */
    private OfflineSession() {
    }

    // true while the POS works offline (no shift/session writes to the central database)
    static boolean isOffline() {
        return OperatorShiftDb.getShiftFlag();
    }

    // the current shift
    static ProductRef2 getDefaultRet() {
        return OperatorShiftDb.getCurrentShiftId();
    }

    // the logged-in cashier
    static ProductRef2 getAltRet() {
        return OperatorShiftDb.getCashierOperatorId();
    }

    // true when the cashier's latest shift is open; closes the connection
    static boolean checkRet(DbConnection3 connection, ProductRef2 operatorId, IdentifierFactory codec) throws DatabaseException {
        return OperatorShiftDb.isCashierLoggedIn(connection, operatorId, codec);
    }

    // locks the cashier's shift (emergency log-out)
    static void removeRet(DbConnection3 connection, ProductRef2 operatorId) throws DatabaseException, ConfigException {
        // ConfigException, besides DatabaseException, can come out of the delegate.
        OperatorShiftDb.cashierLogOut(connection, operatorId);
    }

    // closes the current session of the current cashier
    static void commit(DbConnection3 connection) throws DatabaseException, ConfigException {
        // Takes no operator argument: the session closed belongs to the cashier that
        // OperatorShiftDb holds as current.
        OperatorShiftDb.operatorCloseCurrentSession(connection);
    }
}
