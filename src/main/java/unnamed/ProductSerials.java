/*
 * Runs one parameterised query over KodDod and returns the rows as a cursor with a single
 * ProductId identifier column.
 */
package unnamed;

// Products found by a serial (additional) code in KodDod.
public class ProductSerials {

    private ProductSerials() {
    }

    public static RecordCursor read(DbConnection3 conn, String code, IdentifierFactory ids) {
        // The code is bound as a parameter rather than concatenated, so quotes inside it need no
        // escaping.
        return DbConnectionFactory.query(conn, "SELECT TowId AS ProductId FROM KodDod WHERE Kod = ?",
                DbConnectionFactory.stringParams(code), DbConnectionFactory.idMapper("ProductId", "ProductId"), false);
    }
}
