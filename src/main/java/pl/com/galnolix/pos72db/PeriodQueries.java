/*
 * Returns a cursor over BarcodeFormat rows changed since a date, ordered by id so that readers see
 * a stable order.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;
import unnamed.RecordCursor;

/** The barcode formats changed at or after a date (deleted ones included), as rows. */
public class PeriodQueries {

    public static RecordCursor list(DbConnection3 conn, DatePeriod since, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dSince", since));
        // The >= test includes rows updated exactly at since. The close flag is handed to query,
        // so the caller decides who ends the connection.
        return NamedQueryParams.query(conn, "SELECT * FROM BarcodeFormat WHERE LastUpdate >= :dSince ORDER BY BarcodeFormatId",
                p, null, close);
    }
}
