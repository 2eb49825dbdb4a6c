/*
 * Gives the base four identifier columns, no identifier factory, and a DocId composed of PosId and
 * ReceiptId.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;

/**
 * Row mapper of receipt lists: ids as identifiers and DocId (PosId, ReceiptId).
 */
class ReceiptListMapper extends PassThroughMapper {

    ReceiptListMapper(DbConnection3 session, int docType) {
        super(null, "OperatorId", "CustomerId", "TaxPayerId", "StoreId");
        pair("DocId", "PosId", "ReceiptId");
    }
}
