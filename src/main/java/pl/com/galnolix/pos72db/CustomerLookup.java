/*
 * Looks up one customer id by ExternalId with a single-row query.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/** Finds local customers by the id of the external system. */
public class CustomerLookup {

    /** The CustomerId of the customer with that ExternalId, or null when there is none. */
    public static Integer findIdByExternalId(DbConnection3 conn, String externalId, boolean close) throws DbException {
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("ExternalId", externalId));
        DataRecord r = NamedQueryParams.querySingle(conn, "SELECT CustomerId FROM Customer WHERE ExternalId=:ExternalId",
                params, null, close);
        // A null record means no customer has that ExternalId. The parameter name has no d prefix
        // and must match :ExternalId in the SQL.
        return r == null ? null : r.getInteger("CustomerId");
    }
}
