package pl.com.galnolix.pos72db;

/**
 * Row mapper of receipt rows of a report: ids as identifiers and DocId (PosId, ReceiptId).
 */
class ReceiptTimeMapper extends PassThroughMapper {

    ReceiptTimeMapper() {
        super(null, "OperatorId", "CustomerId", "TaxPayerId", "StoreId");
        pair("DocId", "PosId", "ReceiptId");
    }
}
