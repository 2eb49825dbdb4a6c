/*
 * Describes the fifteen-column copy of a shift overview row, with names and value types aligned by
 * position.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.IdentifierFactory;
import unnamed.ValueType;

/**
 * Maps a row of the shift overview: the OperatorShift columns (ShiftId as the pair (ShiftId,
 * OperatorId)), the POS name, the first logon and last logoff of its sessions, and the
 * operator's LoginName, isOffLine and operatoractive.
 */
class ShiftSummaryMapper extends RowCopyMapper {

    ShiftSummaryMapper(IdentifierFactory ids) {
        // The lowercase operatoractive column is stored as OperatorActive. OperatorActive and
        // IsOffLine are read as BOOLEAN, Logon and Logoff as DATE, and ShiftId is built from two
        // columns.
        super(ids, new String[] {
                "ShiftId=ShiftId+OperatorId", "OperatorId", "SessionId", "ShiftStart", "ShiftStop",
                "ShiftStatus", "Type", "LastUpdate", "ExternalId", "PosName", "Logon", "Logoff", "LoginName",
                "IsOffLine", "OperatorActive=operatoractive"}, new ValueType[] {
                ValueType.IDENTIFIER, ValueType.IDENTIFIER, ValueType.IDENTIFIER, ValueType.DATE,
                ValueType.DATE, ValueType.INTEGER, ValueType.INTEGER, ValueType.DATE, ValueType.STRING,
                ValueType.STRING, ValueType.DATE, ValueType.DATE, ValueType.STRING, ValueType.BOOLEAN,
                ValueType.BOOLEAN});
    }
}
