/*
 * Declares a single integer field, CustomerId, for a customer lookup.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ValueType;

/**
 * Maps a customer found by its external id to CustomerId as an integer.
 */
class CustomerIdLookupMapper extends RowCopyMapper {

    CustomerIdLookupMapper() {
        super(null, new String[] {"CustomerId"}, new ValueType[] {ValueType.INTEGER});
    }
}
