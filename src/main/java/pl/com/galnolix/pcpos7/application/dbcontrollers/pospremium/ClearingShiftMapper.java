/*
 * A one-field mapper that builds ShiftId from the same two columns as ClearedShiftMapper, through
 * the given identifier factory.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.IdentifierFactory;
import unnamed.ValueType;

/**
 * Maps the ShiftId and OperatorId of a CashierClearing row to the shift pair ShiftId.
 */
class ClearingShiftMapper extends RowCopyMapper {

    ClearingShiftMapper(IdentifierFactory ids) {
        super(ids, new String[] {
                "ShiftId=ShiftId+OperatorId"}, new ValueType[] {
                ValueType.IDENTIFIER});
    }
}
