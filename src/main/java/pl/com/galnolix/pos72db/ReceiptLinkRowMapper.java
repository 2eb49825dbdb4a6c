/*
 * Builds two composite identifiers, one for each side of the link, from PosId/ReceiptId and
 * PosId2/ReceiptId2; no identifier factory is given.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of ReceiptToReceipt rows: ReceiptId and ReceiptId2 as composite identifiers of the two
 * linked receipts.
 */
class ReceiptLinkRowMapper extends PassThroughMapper {

    ReceiptLinkRowMapper() {
        super(null);
        pair("ReceiptId", "PosId", "ReceiptId");
        pair("ReceiptId2", "PosId2", "ReceiptId2");
    }
}
