package pl.com.galnolix.pos72db;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;

/** One PosGroup row read from one database, to be copied as it is into another. */
public class PosGroupRow extends RowEntity {

    public PosGroupRow(DataRecord record) {
        super("PosGroup", "PosGroupId", "PosGroupId");
        fill(record);
    }

    /** Inserts the row with all its columns (ids included); with checkExisting only when the key is not there yet. */
    public void copy(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        try {
            if (!checkExisting || !existsRow(conn, false)) {
                insertRow(conn, false);
            }
        } finally {
            if (close) {
                conn.close();
            }
        }
    }
}
