/*
 * Finds a POS station by its Number and copies PosId, Number and Name into final fields, so the
 * result stays usable after the connection is closed.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * A POS station of the master database (table Pos), found by its number.
 */
public class PosInfo {

    private final int id;
    private final int number;
    private final String name;

    private PosInfo(DataRecord r) {
        // intValue() requires PosId and Number to be non-null in the record.
        this.id = r.getInteger("PosId").intValue();
        this.number = r.getInteger("Number").intValue();
        this.name = r.getString("Name");
    }

    /** The POS with the number, or null. */
    public static PosInfo find(DbConnection3 conn, int number, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dNumber", Integer.valueOf(number)));
        DataRecord r = NamedQueryParams.querySingle(conn, "SELECT PosId, Number, Name FROM Pos WHERE Number=:dNumber", p, null, close);
        // A null record, meaning no station has that number, gives a null result rather than an
        // exception.
        return r == null ? null : new PosInfo(r);
    }

    public int getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
