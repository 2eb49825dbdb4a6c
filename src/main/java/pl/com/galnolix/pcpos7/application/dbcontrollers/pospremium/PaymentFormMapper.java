/*
 * Describes how a PaymentForm row is copied into a record through RowCopyMapper: a list of column
 * names paired by position with a list of value types.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ValueType;

/**
 * Maps a PaymentForm row: PaymentFormId as an identifier, its external id as PaymentFormExtId, Type
 * and Name.
 */
class PaymentFormMapper extends RowCopyMapper {

    PaymentFormMapper() {
        // The two arrays are read by position, so a name and its type must stay at the same index.
        // "PaymentFormExtId=ExternalId" pairs the field PaymentFormExtId with the column
        // ExternalId.
        super(null, new String[] {
                "PaymentFormId", "PaymentFormExtId=ExternalId", "Type", "Name"}, new ValueType[] {
                ValueType.IDENTIFIER, ValueType.STRING, ValueType.INTEGER, ValueType.STRING});
    }
}
