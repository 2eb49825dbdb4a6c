/*
 * Configures the base to treat PosId and PosGroupId as identifier columns and to expose PosId also
 * under the name Id.
 */
package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper of the Pos rows of a type: PosId (also as Id) and PosGroupId as identifiers.
 */
class ReceiptItemMapper2 extends PassThroughMapper {

    ReceiptItemMapper2(IdentifierFactory ids) {
        super(ids, "PosId", "PosGroupId");
        alias("Id", "PosId");
    }
}
