/*
 * Reuses the receipt mapping for open service documents, so DocId is appended after the row's own
 * columns and built from PosId and ReceiptId.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;

/**
 * Row mapper of open service documents: ids as identifiers and DocId (PosId, ReceiptId).
 */
class OpenServiceMapper extends PassThroughMapper {

    OpenServiceMapper(DbConnection3 session) {
        super(null, "OperatorId", "CustomerId", "TaxPayerId", "StoreId");
        pair("DocId", "PosId", "ReceiptId");
    }
}
