/*
 * Wraps one Asort row. find runs a parameterised query on AsId and wraps the single row found, or
 * returns null, and getName reads the row's Nazwa column.
 */
package unnamed;

import java.util.ArrayList;

// An assortment (Asort row of the back-office database: AsId, Nazwa, margins and discounts).
public class Assortment {

    private final DataRecord record;

    public Assortment(DataRecord record) {
        this.record = record;
    }

    // The assortment with that AsId, or null when there is none.
    public static Assortment find(DbConnection3 conn, int asId, boolean close) throws DbException {
        // The id is bound as the named parameter :AsId, not joined into the SQL text.
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("AsId", asId));
        DataRecord row = NamedQueryParams.querySingle(conn, "SELECT * FROM Asort WHERE AsId=:AsId", params, null, close);
        return row == null ? null : new Assortment(row);
    }

    public String getName() {
        return record.getString("Nazwa");
    }

    public DataRecord toRecord() {
        return record;
    }
}
