/*
 * Reads product groups for printing by passing straight through to ProductGroupDao and returning
 * its cursor unchanged. It reads either all groups or only those changed in the given period,
 * optionally limited to active ones.
 */
package pl.com.galnolix.pos72db;

import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.RecordCursor;

/** The product groups read for printing (all, or those changed since a date). */
public class PrintItemDao {

    public static RecordCursor readAll(IdentifierFactory ids, DbConnection3 conn) throws DbException {
        return ProductGroupDao.getAllProductGroups(ids, conn);
    }

    public static RecordCursor readSince(IdentifierFactory ids, DbConnection3 conn, boolean activeOnly, DatePeriod since)
            throws DbException {
        return ProductGroupDao.getProductGroupsSinceLastUpdate(ids, conn, activeOnly, since);
    }
}
