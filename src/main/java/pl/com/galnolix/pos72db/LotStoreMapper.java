/*
 * Passes LotStore rows through, turning LotId, ProductId and StoreId into identifiers through the
 * given factory.
 */
package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper of LotStore rows: lot, product and store ids as identifiers.
 */
class LotStoreMapper extends PassThroughMapper {

    LotStoreMapper(IdentifierFactory ids) {
        super(ids, "LotId", "ProductId", "StoreId");
    }
}
