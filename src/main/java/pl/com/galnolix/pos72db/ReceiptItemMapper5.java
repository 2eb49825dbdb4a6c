/*
 * Hands the identifier factory to the base with PosId and PosGroupId as identifier columns.
 */
package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper of Pos rows joined with their group: PosId and PosGroupId as identifiers.
 */
class ReceiptItemMapper5 extends PassThroughMapper {

    ReceiptItemMapper5(IdentifierFactory ids) {
        super(ids, "PosId", "PosGroupId");
    }
}
