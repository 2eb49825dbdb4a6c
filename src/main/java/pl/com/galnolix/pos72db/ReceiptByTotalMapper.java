/*
 * Passes receipt rows through, turning the four id columns into identifiers with the given factory
 * and joining PosId and ReceiptId into DocId.
 */
package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper of receipts found by total: ids as identifiers and DocId (PosId, ReceiptId).
 */
class ReceiptByTotalMapper extends PassThroughMapper {

    ReceiptByTotalMapper(IdentifierFactory ids) {
        super(ids, "OperatorId", "CustomerId", "TaxPayerId", "StoreId");
        pair("DocId", "PosId", "ReceiptId");
    }
}
