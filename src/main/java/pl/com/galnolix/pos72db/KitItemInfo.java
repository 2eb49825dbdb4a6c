/*
 * Wraps Product rows keyed by ProductId. findByCodes turns a code text into a ProductId and loads
 * the matching row, returning a list.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/** The name of a kit element: the Product row of the code (ProductId as text). */
public class KitItemInfo extends RowEntity {

    public KitItemInfo() {
        super("Product", "ProductId", "ProductId");
    }

    /** The products whose id is the code (none when the code is no number). */
    public static ArrayList<KitItemInfo> findByCodes(DbConnection3 conn, String code, boolean close) throws DbException {
        Integer id;
        try {
            // Spaces are trimmed, so " 12 " gives 12 and "A12" gives an empty list; code must not
            // be null.
            id = Integer.valueOf(code.trim());
        } catch (NumberFormatException e) {
            // The early return still closes the connection when asked, like the query path does.
            if (close) {
                conn.close();
            }
            return new ArrayList<KitItemInfo>();
        }
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dProductId", id));
        // At most one row can match, since ProductId is the key.
        return readAll(conn, "SELECT * FROM Product WHERE ProductId=:dProductId", p, KitItemInfo::new, close);
    }

    public String getDescription() {
        // Reads the Name column.
        return getStr("Name");
    }
}
