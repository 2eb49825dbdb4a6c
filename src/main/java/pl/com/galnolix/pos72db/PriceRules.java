/*
 * Keeps two unrelated lookups that each run on a caller-supplied connection. calculate adds a
 * signed number of points to one customer's LoyaltyPoints and then reads the new balance back.
 * findDefault resolves a given store id, or the lowest one, to an identifier. Both methods take a
 * close flag: when it is true the connection is closed after the call, and when it is false the
 * caller keeps using it.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactories;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.QueryParam2;
import unnamed.RecordException;

/** The customer's loyalty points (Customer.LoyaltyPoints) and the default store. */
public class PriceRules {

    /** Adds the points (negative: takes them) to the customer's balance; returns the new balance. */
    public static Amount calculate(Amount points, ProductRef2 customerId, DbConnection3 conn, boolean close)
            throws DbException {
        try {
            ArrayList<QueryParam2> p = NamedQueryParams.newParams();
            p.add(NamedQueryParams.param("dPoints", points.toBigDecimal()));
            p.add(NamedQueryParams.param("dCustomerId", Integer.valueOf(IdentifierFactories.create().getIntValue(customerId))));
            // COALESCE treats a NULL balance as 0, so adding 5 points to a NULL row stores 5.
            // close is false here because the SELECT below still needs the connection.
            NamedQueryParams.execute(conn, "UPDATE Customer SET LoyaltyPoints=COALESCE(LoyaltyPoints,0)+:dPoints"
                    + " WHERE CustomerId=:dCustomerId", p, "", false);
            // Drops dPoints, which is at index 0, so only dCustomerId is bound for the SELECT.
            p.remove(0);
            DataRecord r = NamedQueryParams.querySingle(conn, "SELECT LoyaltyPoints FROM Customer WHERE CustomerId=:dCustomerId",
                    p, null, false);
            // No row means the customer id matched nothing, so the UPDATE changed nothing as well.
            // The call then fails with a DbException that names the id.
            if (r == null) {
                throw new DbException("Brak kontrahenta " + customerId);
            }
            // A NULL balance that is still present reads as zero rather than null.
            return r.getDecimal("LoyaltyPoints") == null ? AmountFactory.ZERO : AmountFactory.of(r.getDecimal("LoyaltyPoints"));
        } catch (RecordException e) {
            throw new DbException(e.getMessage(), e);
        } finally {
            // Runs on success and on every exception, so with close true the connection is closed
            // either way.
            if (close) {
                conn.close();
            }
        }
    }

    /** The store of the id, or the first store (lowest StoreId) when the id is null; null when there is none. */
    public static ProductRef2 findDefault(DbConnection3 conn, Integer storeId, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        String sql = "SELECT MIN(StoreId) AS StoreId FROM Store";
        // With an id, MIN over the filtered rows gives that id when the store exists and NULL when
        // it does not. Without an id it gives the lowest StoreId in the table.
        if (storeId != null) {
            sql += " WHERE StoreId=:dStoreId";
            p.add(NamedQueryParams.param("dStoreId", storeId));
        }
        DataRecord r = NamedQueryParams.querySingle(conn, sql, p, null, close);
        // No row and a NULL aggregate both end in null.
        Object id = r == null ? null : RowEntity.valueOf(r, "StoreId");
        return id == null ? null : IdentifierFactories.create().createIntIdentifier(((Number) id).intValue());
    }
}
