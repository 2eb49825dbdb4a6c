/*
 * Wraps one PosConfigParam record for copying, keyed by four columns with no generated id.
 */
package pl.com.galnolix.pos72db;

import unnamed.DataRecord;

/** One PosConfigParam row read from one database, to be copied as it is into another. */
public class PosConfigParamRow extends CopyRow {

    public PosConfigParamRow(DataRecord record) {
        super(record, "PosConfigParam", null, "PosGroupId", "ParamGroup", "ParamName", "Ordinal");
    }
}
