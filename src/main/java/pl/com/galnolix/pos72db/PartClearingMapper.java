/*
 * Clearing rows get ClearingId and ShiftId in the two slots after the source columns; each stays
 * null unless both of its source columns hold values.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of cashier clearing rows: cashier and operator as identifiers, ClearingId (CCId, CashierId) and ShiftId (ShiftId, CashierId).
 */
class PartClearingMapper extends PassThroughMapper {

    PartClearingMapper() {
        super(null, "CashierId", "OperatorId");
        pair("ClearingId", "CCId", "CashierId");
        pair("ShiftId", "ShiftId", "CashierId");
    }
}
