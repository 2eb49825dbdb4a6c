/*
 * Wraps one PosGroup record for copying; PosGroupId is both the generated column and the key.
 */
package pl.com.galnolix.pos72db;

import unnamed.DataRecord;

/** One PosGroup row read from one database, to be copied as it is into another. */
public class PosGroupRow extends CopyRow {

    public PosGroupRow(DataRecord record) {
        super(record, "PosGroup", "PosGroupId", "PosGroupId");
    }
}
