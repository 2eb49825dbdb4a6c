/*
 * Reads the person types in two steps and returns them as an array: first the external ids from
 * PersonType in PersonTypeId order, then the full objects through PersonType.readByIds.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.PersonType;
import unnamed.RecordCursor;

/** The person types a customer can be assigned to. */
public class CachedItemDao {

    public static PersonType[] readAll(DbConnection3 conn) throws DbException {
        ArrayList<String> ids = new ArrayList<String>();
        RecordCursor c = NamedQueryParams.query(conn, "SELECT ExternalId FROM PersonType ORDER BY PersonTypeId",
                NamedQueryParams.newParams(), null, false);
        try {
            while (c.next()) {
                ids.add(c.getRecord().getString("ExternalId"));
            }
        } finally {
            c.close();
        }
        return PersonType.readByIds(conn, ids, false).toArray(new PersonType[0]);
    }
}
