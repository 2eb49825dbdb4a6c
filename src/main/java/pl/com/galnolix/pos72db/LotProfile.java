/*
 * Reads LotControlProfile rows as RowEntity objects keyed by LotProfileId. The lookup goes by
 * ExternalId and keeps only the first row returned.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One LotControlProfile row: a lot (batch) control profile that product cards point to.
 */
public class LotProfile extends RowEntity {

    /**
     * Package-private, so code outside the package gets profiles only from the static lookup;
     * readAll builds instances through this constructor.
     */
    LotProfile() {
        super("LotControlProfile", null, "LotProfileId");
    }

    public Integer getId() {
        return getInt("LotProfileId");
    }

    // The profile of that external id, or null when there is none.
    public static LotProfile readByExternalId(DbConnection3 conn, String externalId, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dExternalId", externalId));
        ArrayList<LotProfile> found = readAll(conn, "SELECT * FROM LotControlProfile WHERE ExternalId=:dExternalId", p,
                LotProfile::new, close);
        // The query has no ORDER BY, so when several rows share an external id, the database
        // decides which one comes first.
        return found.isEmpty() ? null : found.get(0);
    }
}
