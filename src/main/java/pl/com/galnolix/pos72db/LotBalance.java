/*
 * Counts a product's LotStore rows and its active ones in one query. It returns null when the
 * product has no lots at all, and otherwise a LotBalance holding the active count.
 */
package pl.com.galnolix.pos72db;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;

// The lot balance of a product: how many of its lots are still active (LotStore Status 1); null when the product has no lots.
public class LotBalance {

    private final Integer count;

    private LotBalance(Integer count) {
        this.count = count;
    }

    public Integer getCount() {
        return count;
    }

    public static LotBalance find(DbConnection3 conn, int productId, boolean close) throws DbException {
        // STATUS_ACTIVE is concatenated into the SQL as a literal, while the product id is bound
        // as a parameter.
        DataRecord rec = DbConnectionFactory.querySingle(conn,
                "SELECT COUNT(*) AS Lots, SUM(CASE WHEN Status = " + LotStore.STATUS_ACTIVE + " THEN 1 ELSE 0 END) AS Active"
                + " FROM LotStore WHERE ProductId = :ProductId",
                DbConnectionFactory.singleParams("ProductId", Integer.valueOf(productId)), null, close);
        // Checking Lots first means SUM is never read over zero rows. E.g. 3 lots with 1 active
        // give a count of 1, and 3 lots with none active give 0, not null.
        if (rec == null || rec.getInteger("Lots").intValue() == 0) {
            return null;
        }
        return new LotBalance(rec.getInteger("Active"));
    }
}
