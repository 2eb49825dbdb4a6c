/*
 * Maps cashier clearing rows with CashierId and OperatorId as identifiers, and builds ClearingId
 * and ShiftId, each paired with CashierId.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of cashier clearing rows: cashier and operator as identifiers, ClearingId (CCId, CashierId) and ShiftId (ShiftId, CashierId).
 */
class CashierReportMapper extends PassThroughMapper {

    CashierReportMapper() {
        super(null, "CashierId", "OperatorId");
        pair("ClearingId", "CCId", "CashierId");
        pair("ShiftId", "ShiftId", "CashierId");
    }
}
