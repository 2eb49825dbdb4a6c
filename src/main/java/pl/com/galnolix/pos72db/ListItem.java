/*
 * Hands the IdentifierFactory and the column name CustomerId to PassThroughMapper.
 */
package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

// Row mapper of customer-id rows: CustomerId as identifier.
class ListItem extends PassThroughMapper {

    ListItem(IdentifierFactory ids) {
        super(ids, "CustomerId");
    }
}
