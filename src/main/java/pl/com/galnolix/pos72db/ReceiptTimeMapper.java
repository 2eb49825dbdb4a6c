/*
 * Gives the base four identifier columns and two composite identifiers, ReceiptId and DocId, both
 * built from PosId and ReceiptId.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of receipt rows of a report: ids as identifiers, ReceiptId and DocId as (PosId, ReceiptId).
 */
class ReceiptTimeMapper extends PassThroughMapper {

    ReceiptTimeMapper() {
        super(null, "OperatorId", "CustomerId", "TaxPayerId", "StoreId");
        pair("ReceiptId", "PosId", "ReceiptId");
        pair("DocId", "PosId", "ReceiptId");
    }
}
