/*
 * Reads one price column of all active products and indexes the rows by product id. readMap checks
 * the level, then selects ProductId with PriceN renamed to Price. Because of that rename, getPrice
 * reads the same column name whatever the level, and the result map lets callers look up a
 * product's price directly.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.Amount;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;

// The price of a product at one of the POS price levels (Product.Price1-4) (not supported on the
// pcm72 database).
public class Pos72PosRecord extends RowEntity {

    public Pos72PosRecord() {
        super("Product", "ProductId", "ProductId");
    }

    public Integer getProductId() {
        return getInt("ProductId");
    }

    public Amount getPrice() {
        return getAmount("Price");
    }

    /** The prices of the active products at the level (1-4), keyed by product id; DbException for another level. */
    public static HashMap<Integer, Pos72PosRecord> readMap(DbConnection3 conn, int level, boolean close) throws DbException {
        // The level is pasted into the column name, so only 1 to 4 get through. The connection is
        // closed here when asked, because readAll, which would otherwise close it, is never
        // reached.
        if (level < 1 || level > 4) {
            if (close) {
                conn.close();
            }
            throw new DbException("Nieprawidłowy poziom ceny: " + level);
        }
        ArrayList<Pos72PosRecord> list = readAll(conn, "SELECT ProductId, Price" + level + " AS Price FROM Product WHERE IsActive=1",
                NamedQueryParams.newParams(), Pos72PosRecord::new, close);
        HashMap<Integer, Pos72PosRecord> map = new HashMap<Integer, Pos72PosRecord>();
        for (Pos72PosRecord r : list) {
            map.put(r.getProductId(), r);
        }
        return map;
    }
}
