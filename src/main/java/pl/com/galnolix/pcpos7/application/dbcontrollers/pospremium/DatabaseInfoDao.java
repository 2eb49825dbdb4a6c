/*
 * Collects descriptive information about the database behind a session into one record. It reads
 * the JDBC metadata and the session description, then asks the server for its current time.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.DatabaseMetaData;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DbConnection3;
import unnamed.NamedQueryParams;

/**
 * Information about the database behind a session: product name and version, URL, user, the
 * session's description and the server time.
 */
class DatabaseInfoDao {

    /**
     * Wraps any failure in a DatabaseException. When close is true, the session is closed in the
     * finally block whether or not the read succeeded, so it is no longer usable after the call.
     */
    static DataRecord readInfo(DbConnection3 session, boolean close) throws DatabaseException {
        try {
            DatabaseMetaData md = session.getConnection().getMetaData();
            DataMap info = new DataMap();
            info.put("ProductName", md.getDatabaseProductName());
            info.put("ProductVersion", md.getDatabaseProductVersion());
            info.put("Url", md.getURL());
            info.put("UserName", md.getUserName());
            info.put("Description", session.getDescription());
            // getdate() is the SQL Server function for the current server time.
            DataRecord time = NamedQueryParams.querySingle(session, "select getdate() as ServerTime",
                    NamedQueryParams.newParams(), null, false);
            // ServerTime is null when the query returns no row.
            info.put("ServerTime", time == null ? null : time.getValue("ServerTime"));
            return info;
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (close) {
                session.close();
            }
        }
    }
}
