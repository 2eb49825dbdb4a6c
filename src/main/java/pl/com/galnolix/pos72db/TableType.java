/*
 * Passes its identifier factory and the column name CustomerId to PassThroughMapper and adds no
 * behaviour of its own.
 */
package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper of the customers found by card and account: CustomerId as identifier.
 */
class TableType extends PassThroughMapper {

    TableType(IdentifierFactory ids) {
        super(ids, "CustomerId");
    }
}
