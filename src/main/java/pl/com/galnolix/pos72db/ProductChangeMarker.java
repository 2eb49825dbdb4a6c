/*
 * Stamps one product's LastUpdate with the current time in a single UPDATE, so readers that select
 * products changed after a date include it again.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/** Marks a product changed (LastUpdate now), so the synchronization sends it again. */
public class ProductChangeMarker {

    public static void mark(DbConnection3 conn, int productId, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dNow", DateUtils.now()));
        p.add(NamedQueryParams.param("dProductId", Integer.valueOf(productId)));
        // Nothing is updated when the id matches no product. close decides whether the connection
        // is closed after the statement.
        NamedQueryParams.execute(conn, "UPDATE Product SET LastUpdate=:dNow WHERE ProductId=:dProductId", p, "", close);
    }
}
