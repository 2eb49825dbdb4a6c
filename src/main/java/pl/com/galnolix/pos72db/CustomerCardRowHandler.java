/*
 * Sets up the pass-through mapper for receipts found by card, turning two id columns into
 * identifiers and joining PosId with ReceiptId into DocId.
 */
package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper of the receipts found by customer card: DocId (PosId, ReceiptId) and the customer and
 * operator ids as identifiers.
 */
class CustomerCardRowHandler extends PassThroughMapper {

    CustomerCardRowHandler(IdentifierFactory ids) {
        super(ids, "CustomerId", "OperatorId");
        pair("DocId", "PosId", "ReceiptId");
    }
}
