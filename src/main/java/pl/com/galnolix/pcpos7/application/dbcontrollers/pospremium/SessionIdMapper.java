/*
 * Sets up RowCopyMapper to read SessionId and turn a non-null value into an identifier through the
 * given or default factory.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.IdentifierFactory;
import unnamed.ValueType;

/**
 * Maps the one column SessionId of a session lookup to an identifier.
 */
class SessionIdMapper extends RowCopyMapper {

    SessionIdMapper(IdentifierFactory ids) {
        super(ids, new String[] {
                "SessionId"}, new ValueType[] {
                ValueType.IDENTIFIER});
    }
}
