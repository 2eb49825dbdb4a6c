/*
 * Chooses in the constructor which side of a ReceiptToReceipt row the mapped DocId and DocNumber
 * describe. With byId true they come from the unsuffixed columns, and with false from the columns
 * ending in 2.
 */
package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper of the documents linked to a receipt: DocId is the composite identifier of the other
 * side of the link (PosId, ReceiptId when the receipt was looked up as the target, byId; else
 * PosId2, ReceiptId2) and DocNumber its number.
 */
class ReceiptToReceiptRowMapper extends PassThroughMapper {

    ReceiptToReceiptRowMapper(IdentifierFactory ids, boolean byId) {
        super(ids);
        if (byId) {
            alias("DocNumber", "DocNr");
            pair("DocId", "PosId", "ReceiptId");
        } else {
            alias("DocNumber", "DocNr2");
            pair("DocId", "PosId2", "ReceiptId2");
        }
    }
}
