/*
 * Runs an unfiltered select over CustomerCardFormat ordered by CardFormatId and returns the raw
 * cursor with no row mapper.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.DatabaseException;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.QueryOptions;
import unnamed.RecordCursor;

// The customer card formats whose prefixes codes are matched against (PosPremiumReceiptReader.findMatchingCode).
class RuleCodeDao {

    static RecordCursor readAll(DbConnection3 session, boolean close, IdentifierFactory ids) throws DatabaseException {
        try {
            return NamedQueryParams.query(session, "SELECT * FROM CustomerCardFormat ORDER BY CardFormatId",
                    NamedQueryParams.newParams(), (QueryOptions) null, close);
        } catch (DbException e) {
            // Wraps DbException in DatabaseException, keeping its message and cause, so callers
            // deal with one exception type.
            throw new DatabaseException(e.getMessage(), e);
        }
    }
}
