/*
 * Copies one string column, ExternalId, into a one-field record; no IdentifierFactory is given.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ValueType;

/**
 * Maps a row to its ExternalId.
 */
class ExternalIdMapper extends RowCopyMapper {

    ExternalIdMapper() {
        super(null, new String[] {"ExternalId"}, new ValueType[] {ValueType.STRING});
    }
}
