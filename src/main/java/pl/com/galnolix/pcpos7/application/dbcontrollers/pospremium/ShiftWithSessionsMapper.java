/*
 * Describes a twelve-column copy that strips the join aliases, so a shift-with-session row carries
 * the same field names as the plain shift mappers.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ValueType;

/**
 * Maps a row of a shift joined with one of its sessions and its shift-close receipt; the O* and
 * OS* aliased columns get their plain names, ShiftId the pair (ShiftId, OperatorId).
 */
class ShiftWithSessionsMapper extends RowCopyMapper {

    ShiftWithSessionsMapper() {
        // Every name but DocNr is renamed from an O or OS alias. DocNr keeps its name and is read
        // as STRING. No IdentifierFactory is passed.
        super(null, new String[] {
                "ShiftId=OShiftId+OOperatorId", "OperatorId=OOperatorId", "LastUpdate=OLastUpdate",
                "ShiftStart=OShiftStart", "ShiftStop=OShiftStop", "ShiftStatus=OShiftStatus", "Type=OType",
                "SessionId=OSSessionId", "PosId=OSPosId", "Logon=OSLogon", "Logoff=OSLogoff", "DocNr"}, new ValueType[] {
                ValueType.IDENTIFIER, ValueType.IDENTIFIER, ValueType.DATE, ValueType.DATE, ValueType.DATE,
                ValueType.INTEGER, ValueType.INTEGER, ValueType.IDENTIFIER, ValueType.IDENTIFIER,
                ValueType.DATE, ValueType.DATE, ValueType.STRING});
    }
}
