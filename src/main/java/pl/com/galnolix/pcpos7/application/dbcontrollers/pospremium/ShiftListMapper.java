/*
 * Describes how an operator-shift list row is copied: eleven columns, each paired with the value
 * type at the same position, with the operator's names read as strings.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.IdentifierFactory;
import unnamed.ValueType;

/**
 * Maps an OperatorShift row with the operator's firstName and FamilyName; ShiftId becomes the
 * pair (ShiftId, OperatorId).
 */
class ShiftListMapper extends RowCopyMapper {

    ShiftListMapper(IdentifierFactory ids) {
        // This mapper and the summary mapper hand on the IdentifierFactory; the other shift
        // mappers pass null.
        super(ids, new String[] {
                "ShiftId=ShiftId+OperatorId", "OperatorId", "SessionId", "ShiftStart", "ShiftStop",
                "ShiftStatus", "Type", "LastUpdate", "ExternalId", "FirstName", "FamilyName"}, new ValueType[] {
                ValueType.IDENTIFIER, ValueType.IDENTIFIER, ValueType.IDENTIFIER, ValueType.DATE,
                ValueType.DATE, ValueType.INTEGER, ValueType.INTEGER, ValueType.DATE, ValueType.STRING,
                ValueType.STRING, ValueType.STRING});
    }
}
