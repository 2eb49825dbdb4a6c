/*
 * A minimal Pos entity used by PosDao: load sets PosId, selects the row and exposes Number.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * One Pos row (a cash register), keyed by PosId.
 */
class PosRecord extends RowEntity {

    PosRecord() {
        super("Pos", "PosId", "PosId");
    }

    /** The POS number. */
    Integer getNumber() {
        return getInt("Number");
    }

    /** The POS of that id; DbException when there is none. */
    static PosRecord load(DbConnection3 conn, int posId, boolean close) throws DbException {
        PosRecord pos = new PosRecord();
        pos.set("PosId", Integer.valueOf(posId));
        // A missing row becomes a DbException naming the id, so load never returns null.
        if (!pos.selectRow(conn, close)) {
            throw new DbException("Brak kasy PosId=" + posId);
        }
        return pos;
    }
}
