/*
 * Declares seventeen fields for RowCopyMapper, with the types array matched to them by position.
 * Type is read twice, once as Type and once as OperatorType. PosName reads the column name, and
 * OperatorActive reads operatoractive.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.IdentifierFactory;
import unnamed.ValueType;

/**
 * Maps a row of the session overview: the OperatorShift columns (ShiftId as the pair (ShiftId,
 * OperatorId); its Type, the operator's type, also as OperatorType), the session id, POS id and
 * name, logon and logoff, and the operator's LoginName, isOffLine and operatoractive.
 */
class SessionSummaryMapper extends RowCopyMapper {

    SessionSummaryMapper(IdentifierFactory ids) {
        // ShiftId becomes null when either ShiftId or OperatorId is null, and IsOffLine and
        // OperatorActive become booleans that are true for non-zero numbers.
        super(ids, new String[] {
                "ShiftId=ShiftId+OperatorId", "OperatorId", "ShiftStart", "ShiftStop", "ShiftStatus", "Type",
                "OperatorType=Type", "LastUpdate", "ExternalId", "SessionId", "PosId", "PosName=name", "Logon", "Logoff",
                "LoginName", "IsOffLine", "OperatorActive=operatoractive"}, new ValueType[] {
                ValueType.IDENTIFIER, ValueType.IDENTIFIER, ValueType.DATE, ValueType.DATE, ValueType.INTEGER,
                ValueType.INTEGER, ValueType.INTEGER, ValueType.DATE, ValueType.STRING, ValueType.IDENTIFIER,
                ValueType.IDENTIFIER, ValueType.STRING, ValueType.DATE, ValueType.DATE, ValueType.STRING,
                ValueType.BOOLEAN, ValueType.BOOLEAN});
    }
}
