/*
 * Copies a single DATE column into a one-field record, with no IdentifierFactory passed.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ValueType;

/**
 * Maps the operation date of the original receipt of a refund to OriginalReceiptDateTime.
 */
class OriginalReceiptDateMapper extends RowCopyMapper {

    OriginalReceiptDateMapper() {
        super(null, new String[] {"OriginalReceiptDateTime"}, new ValueType[] {ValueType.DATE});
    }
}
