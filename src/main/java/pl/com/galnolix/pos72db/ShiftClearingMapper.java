/*
 * Configures PassThroughMapper without an identifier factory, treating CashierId and OperatorId as
 * identifiers and building two pair values.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;

/**
 * Row mapper of shift clearing documents: cashier and operator as identifiers, ClearingId (CCId, CashierId) and ShiftId (ShiftId, CashierId).
 */
class ShiftClearingMapper extends PassThroughMapper {

    ShiftClearingMapper(DbConnection3 session) {
        super(null, "CashierId", "OperatorId");
        pair("ClearingId", "CCId", "CashierId");
        // Both pairs take CashierId as their second part, so ClearingId and ShiftId carry the same
        // cashier.
        pair("ShiftId", "ShiftId", "CashierId");
    }
}
