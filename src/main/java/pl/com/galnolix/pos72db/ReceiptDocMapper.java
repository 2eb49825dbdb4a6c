/*
 * Passes receipt rows through, turning four id columns into identifiers and joining PosId and
 * ReceiptId into DocId.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of the last receipts: ids as identifiers and DocId (PosId, ReceiptId); the query decides whether DocCounter comes too.
 */
class ReceiptDocMapper extends PassThroughMapper {

    ReceiptDocMapper(boolean withCounter) {
        super(null, "OperatorId", "CustomerId", "TaxPayerId", "StoreId");
        pair("DocId", "PosId", "ReceiptId");
    }
}
