/*
 * Sets up RowCopyMapper with two integer fields copied under their own column names; passing null
 * makes the base use the registry dialect.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ValueType;

/**
 * Maps a ReceiptToReceipt relation to the related receipt's id (Id) and the relation Type, both as
 * integers.
 */
class RelatedIdMapper extends RowCopyMapper {

    RelatedIdMapper() {
        super(null, new String[] {"Id", "Type"}, new ValueType[] {ValueType.INTEGER, ValueType.INTEGER});
    }
}
