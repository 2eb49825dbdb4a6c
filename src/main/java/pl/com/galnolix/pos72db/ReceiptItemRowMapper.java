package pl.com.galnolix.pos72db;

import unnamed.DbConnection3;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;

/**
 * Row mapper of the items of an invoice: product and VAT rate ids as identifiers, ReceiptItemId as
 * it is.
 */
class ReceiptItemRowMapper extends PassThroughMapper {

    ReceiptItemRowMapper(ProductRef2 invoiceId, IdentifierFactory ids, DbConnection3 session) {
        super(ids, "ProductId", "VatRateId");
    }
}
