/*
 * Passes remaining-quantity rows through unchanged, except that the ProductId column is turned
 * into an identifier.
 */
package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper of the remaining quantities of products: ProductId as identifier.
 */
class ProductRemainingMapper extends PassThroughMapper {

    ProductRemainingMapper(IdentifierFactory ids) {
        super(ids, "ProductId");
    }
}
