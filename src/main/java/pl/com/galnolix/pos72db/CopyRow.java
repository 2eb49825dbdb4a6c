/*
 * Base for rows copied between databases: the constructor fills every column of the source record,
 * and copy inserts them, ids included. With checkExisting, copy skips keys that are already there.
 */
package pl.com.galnolix.pos72db;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;

/** A row read from one database, to be copied as it is into another. */
public abstract class CopyRow extends RowEntity {

    CopyRow(DataRecord record, String table, String identity, String... keys) {
        super(table, identity, keys);
        // fill takes all of the record's columns, unlike fillColumns, which takes a chosen list.
        fill(record);
    }

    /** Inserts the row with all its columns (ids included); with checkExisting only when the key is not there yet. */
    public void copy(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        try {
            if (!checkExisting || !existsRow(conn, false)) {
                insertRow(conn, false);
            }
        } finally {
            // Done in finally, so with close the connection is closed even when the existence
            // check or the insert throws.
            if (close) {
                conn.close();
            }
        }
    }
}
