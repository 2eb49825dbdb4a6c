/*
 * Hands the identifier factory to the base with PosGroupId as the only identifier column.
 */
package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper of PosGroup rows: PosGroupId as identifier.
 */
class ReceiptItemMapper4 extends PassThroughMapper {

    ReceiptItemMapper4(IdentifierFactory ids) {
        super(ids, "PosGroupId");
    }
}
