/*
 * One static entry point. With manageStock off, nothing is inserted. The subquery skips products
 * that already have a Stock row for the warehouse, so a second run adds no duplicate rows. The
 * number of inserted rows goes to progress as a COUNT. Database errors are rethrown as
 * DatabaseException, and when close is true the connection is closed in every case.
 */
package unnamed;

import java.util.ArrayList;

// Stock sync of a warehouse: with manageStock, every active product without a Stock row of the warehouse gets one at quantity 0.
class WarehouseWriter {

    private WarehouseWriter() {
    }

    static void write(DbConnection3 db, ProductRef2 storeId, IdentifierFactory ids, boolean close, Callback progress,
            boolean manageStock) throws DatabaseException {
        try {
            if (manageStock) {
                ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
                // The store identifier is converted to its int value and bound once as :StoreId,
                // which the statement uses twice.
                params.add(DbConnectionFactory.param("StoreId", Integer.valueOf(ids.getIntValue(storeId))));
                int added = DbConnectionFactory.execute(db, "INSERT INTO Stock (ProductId, StoreId, Quantity, Blocked, Reserved, Price)"
                        + " SELECT ProductId, :StoreId, 0, 0, 0, 0 FROM Product WHERE IsActive = 1 AND ProductId NOT IN"
                        + " (SELECT ProductId FROM Stock WHERE StoreId = :StoreId)", params, "", false);
                if (progress != null) {
                    progress.setProgress(ProgressType.COUNT, added, "");
                }
            }
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (close) {
                db.close();
            }
        }
    }
}
