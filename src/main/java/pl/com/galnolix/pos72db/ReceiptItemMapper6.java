/*
 * Hands the identifier factory to the base with PosGroupId as the one identifier column of these
 * rows.
 */
package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper of PosConfigParam rows: PosGroupId as identifier.
 */
class ReceiptItemMapper6 extends PassThroughMapper {

    ReceiptItemMapper6(IdentifierFactory ids) {
        super(ids, "PosGroupId");
    }
}
