/*
 * Maps the Pos table as a row entity and loads every register row in a single query, building each
 * row with the no-argument constructor.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;

// An entry of the POS 7.2 register list: one Pos row (not supported on the pcm72 database).
public class Pos72Entry extends RowEntity {

    public Pos72Entry() {
        // PosId is both the generated column and the only key.
        super("Pos", "PosId", "PosId");
    }

    /** Every register (Pos row), in PosId order. */
    public static ArrayList<Pos72Entry> loadAll(DbConnection3 conn, boolean close) throws DbException {
        return readAll(conn, "SELECT * FROM Pos ORDER BY PosId", NamedQueryParams.newParams(), Pos72Entry::new, close);
    }
}
