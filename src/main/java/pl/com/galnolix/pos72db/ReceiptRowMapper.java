/*
 * Configures the base with five identifier columns and three alternate names. It also defines
 * three composite identifiers, ReceiptId, InvoiceId and DocId, all built from the same PosId and
 * ReceiptId columns.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of Receipt rows for DbLibDocument: ReceiptId, InvoiceId and DocId as composite
 * identifiers (PosId, ReceiptId), the other ids as identifiers, DocNr also as DocNumber and the POS
 * Number as PosNumber, OperationDate also as Date.
 */
class ReceiptRowMapper extends PassThroughMapper {

    ReceiptRowMapper() {
        super(null, "OperatorId", "CustomerId", "TaxPayerId", "ShiftId", "StoreId");
        alias("DocNumber", "DocNr");
        alias("PosNumber", "Number");
        alias("Date", "OperationDate");
        pair("ReceiptId", "PosId", "ReceiptId");
        pair("InvoiceId", "PosId", "ReceiptId");
        pair("DocId", "PosId", "ReceiptId");
    }
}
