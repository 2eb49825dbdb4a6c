/*
 * Reads Country rows: one row by external id, or every row in name or id order. The getters give
 * the id, code and name of a loaded row.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One Country row (CountryId generated; Code, Name and the central database's ExternalId).
 */
public class Country extends RowEntity {

    public Country() {
        super("Country", "CountryId", "CountryId");
    }

    public Integer getId() {
        return getInt("CountryId");
    }

    public String getCode() {
        return getStr("Code");
    }

    public String getName() {
        return getStr("Name");
    }

    // The country with this external id, or null.
    public static Country readByExternalId(DbConnection3 conn, String externalId, boolean close) throws DbException {
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("dExternalId", externalId));
        ArrayList<Country> list = readAll(conn, "SELECT * FROM Country WHERE ExternalId=:dExternalId", params,
                Country::new, close);
        // There is no ORDER BY, so when several rows share an external id, the database decides
        // which one comes first.
        return list.isEmpty() ? null : list.get(0);
    }

    // All countries, by name when byName, else by id.
    public static ArrayList<Country> readAll(DbConnection3 conn, boolean byName, boolean close) throws DbException {
        // Only one of two fixed column names is joined into the SQL, chosen by the flag.
        return readAll(conn, "SELECT * FROM Country ORDER BY " + (byName ? "Name" : "CountryId"),
                NamedQueryParams.newParams(), Country::new, close);
    }
}
