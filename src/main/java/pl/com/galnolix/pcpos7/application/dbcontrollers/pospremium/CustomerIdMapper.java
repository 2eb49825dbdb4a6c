/*
 * Declares two fields, CustomerExtId taken from the extid column and CustomerId as an identifier.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ValueType;

/**
 * Maps the customer of a receipt: its external id as CustomerExtId and CustomerId as an identifier.
 */
class CustomerIdMapper extends RowCopyMapper {

    CustomerIdMapper() {
        // The types are positional: STRING goes with CustomerExtId and IDENTIFIER with CustomerId.
        super(null, new String[] {"CustomerExtId=extid", "CustomerId"}, new ValueType[] {ValueType.STRING, ValueType.IDENTIFIER});
    }
}
