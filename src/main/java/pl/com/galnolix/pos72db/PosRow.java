/*
 * Wraps one Pos record for copying; PosId is the generated column and the key.
 */
package pl.com.galnolix.pos72db;

import unnamed.DataRecord;

/** One Pos row read from one database, to be copied as it is into another. */
public class PosRow extends CopyRow {

    public PosRow(DataRecord record) {
        super(record, "Pos", "PosId", "PosId");
    }
}
