/*
 * Returns cursors over Ingredient rows, either for one product or for all, using one shared column
 * list. Both methods wrap the library's DbException in DatabaseException with its message and
 * cause.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.DatabaseException;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.ProductRef2;
import unnamed.RecordCursor;

// The recipe formulas (Ingredient rows: PacketId = the product made, IngredientId = a component).
public final class FormulaDao {

    /**
     * Both queries append their WHERE and ORDER BY to this text, so a column added here reaches
     * both.
     */
    private static final String SELECT = "SELECT PacketId, IngredientId, Name, Quantity, Type, IsAuto FROM Ingredient";

    private FormulaDao() {
    }

    public static RecordCursor readForProduct(ProductRef2 productId, DbConnection3 connection, boolean close)
            throws DatabaseException {
        try {
            // The product id is bound to the single placeholder through the dialect's conversion;
            // components come back sorted by IngredientId.
            return DbConnectionFactory.query(connection, SELECT + " WHERE PacketId = ? ORDER BY IngredientId",
                    DbConnectionFactory.idParams(productId, PremiumRegistry.getDialect()), null, close);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    public static RecordCursor readAll(DbConnection3 connection, boolean close) throws DatabaseException {
        try {
            // Sorting by product first keeps all rows of one PacketId adjacent, which a
            // per-product grouping of the cursor needs.
            return DbConnectionFactory.query(connection, SELECT + " ORDER BY PacketId, IngredientId",
                    DbConnectionFactory.newParams(), null, close);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }
}
