/*
 * Builds the DbSupport mapper for product export: one product card per product, built from rows
 * that repeat the product once per barcode.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.DbConnection3;
import unnamed.IdentifierFactory;

/**
 * Maps the products of a POS's groups for export (Product columns, UnitPrecision and the barcode
 * columns, one row per barcode) to one product card each, as DbSupport does.
 */
class PosProductExportMapper extends DbSupport {

    PosProductExportMapper(IdentifierFactory ids, boolean withBarcode, DbConnection3 connection) {
        // Passes the identifier factory and connection through. Stock is off and no stock cache is
        // given, the two true flags are fixed, and only the barcode flag comes from the caller.
        super(ids, false, null, connection, null, null, true, true, withBarcode, null);
    }
}
