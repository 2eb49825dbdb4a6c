/*
 * Passes the factory on and lists nine output names with nine types, paired by position. The third
 * name combines ShiftId and OperatorId into one IDENTIFIER, while Logon and Logoff stay DATE.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.IdentifierFactory;
import unnamed.ValueType;

/**
 * Maps an OperatorSession row; ShiftId becomes the pair (ShiftId, OperatorId).
 */
class OperatorSessionMapper extends RowCopyMapper {

    OperatorSessionMapper(IdentifierFactory ids) {
        super(ids, new String[] {
                "SessionId", "OperatorId", "ShiftId=ShiftId+OperatorId", "PosId", "Logon", "Logoff",
                "AppType", "AppVersion", "LastUpdate"}, new ValueType[] {
                ValueType.IDENTIFIER, ValueType.IDENTIFIER, ValueType.IDENTIFIER, ValueType.IDENTIFIER,
                ValueType.DATE, ValueType.DATE, ValueType.INTEGER, ValueType.STRING, ValueType.DATE});
    }
}
