/*
 * Declares the field names and value types for Currency rows, copied through RowCopyMapper.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ValueType;

/**
 * Maps a Currency row: CurrencyId as an identifier, its external id as CurrencyExtId, Code, Name,
 * Rate, IsActive, IsDefault, IsPayoutAllowed, Creation and LastUpdate.
 */
class CurrencyMapper extends RowCopyMapper {

    CurrencyMapper() {
        // The names and types are parallel arrays that must stay the same length and order. For
        // example, Rate is a BigDecimal and the three flags are booleans. The entry
        // CurrencyExtId=ExternalId gives the ExternalId column the field name CurrencyExtId.
        super(null, new String[] {
                "CurrencyId", "CurrencyExtId=ExternalId", "Code", "Name", "Rate", "IsActive", "IsDefault",
                "IsPayoutAllowed", "Creation", "LastUpdate"}, new ValueType[] {
                ValueType.IDENTIFIER, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.BIGDECIMAL,
                ValueType.BOOLEAN, ValueType.BOOLEAN, ValueType.BOOLEAN, ValueType.DATE, ValueType.DATE});
    }
}
