/*
 * Builds one of two SQL reads and returns the open cursor, which the caller must read and close.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.RecordCursor;

/** The products with their stock (Stock rows summed over stores), or the Stock rows alone. */
public class StockItemDao {

    public static RecordCursor readItems(DbConnection3 conn, boolean products, boolean activeOnly, boolean close)
            throws DbException {
        // With products, the LEFT JOIN keeps products that have no Stock rows, and their Quantity
        // and Reserved come back NULL; the sums span all stores. Without products, activeOnly
        // joins Product only to drop the stock rows of inactive products.
        String sql = products
                ? "SELECT P.*, S.Quantity, S.Reserved FROM Product P LEFT JOIN (SELECT ProductId, SUM(Quantity) AS Quantity,"
                        + " SUM(Reserved) AS Reserved FROM Stock GROUP BY ProductId) S ON S.ProductId=P.ProductId"
                        + (activeOnly ? " WHERE P.IsActive=1" : "") + " ORDER BY P.ProductId"
                : "SELECT S.* FROM Stock S" + (activeOnly ? " JOIN Product P ON P.ProductId=S.ProductId WHERE P.IsActive=1" : "")
                        + " ORDER BY S.ProductId, S.StoreId";
        return NamedQueryParams.query(conn, sql, NamedQueryParams.newParams(), null, close);
    }
}
