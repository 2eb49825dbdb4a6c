/*
 * Passes the factory on and pairs nine names with nine types by position. ShiftStatus and Type
 * stay integers, the start, stop and LastUpdate times stay dates, ExternalId is a string, and
 * OperatorId also appears on its own.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.IdentifierFactory;
import unnamed.ValueType;

/**
 * Maps an OperatorShift row. ShiftId becomes the pair (ShiftId, OperatorId), the form in which
 * shifts are identified everywhere.
 */
class OperatorShiftMapper extends RowCopyMapper {

    OperatorShiftMapper(IdentifierFactory ids) {
        super(ids, new String[] {
                "ShiftId=ShiftId+OperatorId", "OperatorId", "SessionId", "ShiftStart", "ShiftStop",
                "ShiftStatus", "Type", "LastUpdate", "ExternalId"}, new ValueType[] {
                ValueType.IDENTIFIER, ValueType.IDENTIFIER, ValueType.IDENTIFIER, ValueType.DATE,
                ValueType.DATE, ValueType.INTEGER, ValueType.INTEGER, ValueType.DATE, ValueType.STRING});
    }
}
