/*
 * Looks up a Pos row through PosRecord and keeps only its Number in an immutable holder.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;
import unnamed.DbException;

/** Reads one cash point (Pos row). */
public class PosDao {

    private final Integer number;

    private PosDao(Integer number) {
        this.number = number;
    }

    /** The Pos row of the id; DbException when there is none. */
    public static PosDao readPos(DbConnection3 conn, int posId, boolean close) throws DbException {
        // An unknown id raises DbException inside PosRecord.load, before any holder is built.
        return new PosDao(PosRecord.load(conn, posId, close).getNumber());
    }

    /** The cash point number (Pos.Number). */
    public Integer getNumber() {
        return number;
    }
}
