package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;

/**
 * Row mapper of Category rows: CategoryId as identifier.
 */
class CategoryMapper extends PassThroughMapper {

    CategoryMapper(IdentifierFactory ids) {
        super(ids, "CategoryId");
    }
}
