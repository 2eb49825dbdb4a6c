package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;

/**
 * Row mapper of Receipt rows: ids as identifiers and DocId (PosId, ReceiptId).
 */
class ReceiptByIdMapper extends PassThroughMapper {

    ReceiptByIdMapper(DbConnection3 session) {
        super(null, "OperatorId", "CustomerId", "TaxPayerId", "StoreId");
        pair("DocId", "PosId", "ReceiptId");
    }
}
