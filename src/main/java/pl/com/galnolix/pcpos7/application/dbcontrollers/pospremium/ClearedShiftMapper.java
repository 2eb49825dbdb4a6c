/*
 * Uses the given identifier factory; ShiftId=ShiftId+OperatorId builds one identifier from two
 * columns, and OperatorId and SessionId are typed as identifiers as well.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.IdentifierFactory;
import unnamed.ValueType;

/**
 * Maps an OperatorShift row of the cleared-shift list; ShiftId becomes the pair (ShiftId,
 * OperatorId).
 */
class ClearedShiftMapper extends RowCopyMapper {

    ClearedShiftMapper(IdentifierFactory ids) {
        super(ids, new String[] {
                "ShiftId=ShiftId+OperatorId", "OperatorId", "SessionId", "ShiftStart", "ShiftStop",
                "ShiftStatus", "Type"}, new ValueType[] {
                ValueType.IDENTIFIER, ValueType.IDENTIFIER, ValueType.IDENTIFIER, ValueType.DATE,
                ValueType.DATE, ValueType.INTEGER, ValueType.INTEGER});
    }
}
