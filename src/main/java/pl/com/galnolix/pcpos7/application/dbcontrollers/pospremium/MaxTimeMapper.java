/*
 * Copies a single DATE column, MaxTime, into a one-field record; no IdentifierFactory is passed.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ValueType;

/**
 * Maps a MAX(...) AS MaxTime query to the field MaxTime.
 */
class MaxTimeMapper extends RowCopyMapper {

    MaxTimeMapper() {
        super(null, new String[] {
                "MaxTime"}, new ValueType[] {
                ValueType.DATE});
    }
}
