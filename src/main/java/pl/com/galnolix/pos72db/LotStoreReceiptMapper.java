/*
 * Same column handling as LotStoreMapper: LotId, ProductId and StoreId become identifiers and
 * other columns pass through unchanged.
 */
package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper of the lots of a product: lot, product and store ids as identifiers.
 */
class LotStoreReceiptMapper extends PassThroughMapper {

    LotStoreReceiptMapper(IdentifierFactory ids) {
        super(ids, "LotId", "ProductId", "StoreId");
    }
}
