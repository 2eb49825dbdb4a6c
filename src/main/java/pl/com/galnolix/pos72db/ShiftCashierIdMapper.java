/*
 * Configures PassThroughMapper with the given identifier factory. The pair call builds one ShiftId
 * value from the row's ShiftId and CashierId columns.
 */
package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper whose ShiftId is the composite identifier of ShiftId and CashierId.
 */
class ShiftCashierIdMapper extends PassThroughMapper {

    ShiftCashierIdMapper(IdentifierFactory ids) {
        super(ids);
        pair("ShiftId", "ShiftId", "CashierId");
    }
}
