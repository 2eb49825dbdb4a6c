/*
 * Passes receipt columns through, turns the operator, customer, tax payer and store ids into
 * identifiers, and adds DocId built from PosId and ReceiptId.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of receipt rows of a report: ids as identifiers and DocId (PosId, ReceiptId).
 */
class ConnectedReceiptMapper extends PassThroughMapper {

    ConnectedReceiptMapper() {
        super(null, "OperatorId", "CustomerId", "TaxPayerId", "StoreId");
        pair("DocId", "PosId", "ReceiptId");
    }
}
