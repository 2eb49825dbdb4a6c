/*
 * Gives the base four identifier columns, no identifier factory, and a DocId built from PosId and
 * ReceiptId.
 */
package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;

/**
 * Row mapper of Receipt rows read by id: ids as identifiers and DocId (PosId, ReceiptId).
 */
class ReceiptRecordMapper extends PassThroughMapper {

    ReceiptRecordMapper(DbConnection3 session) {
        super(null, "OperatorId", "CustomerId", "TaxPayerId", "StoreId");
        pair("DocId", "PosId", "ReceiptId");
    }
}
