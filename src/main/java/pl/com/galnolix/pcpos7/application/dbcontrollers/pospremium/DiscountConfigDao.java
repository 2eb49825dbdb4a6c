/*
 * Reads one aggregate row in a single query with no parameters and no row mapper. The library's
 * DbException is turned into DatabaseException with the same message and cause.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;

// The last document number given out: the highest counter of PosDocCounter (0 when there is none), as field Number.
public final class DiscountConfigDao {

    private DiscountConfigDao() {
    }

    public static DataRecord read(DbConnection3 connection, boolean close) throws DatabaseException {
        try {
            // COALESCE turns the NULL that MAX gives on an empty table into 0; counters 3 and 7
            // give 7.
            return DbConnectionFactory.querySingle(connection, "SELECT COALESCE(MAX(Counter), 0) AS Number FROM PosDocCounter",
                    DbConnectionFactory.newParams(), null, close);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }
}
