/*
 * Sets up a DetailSetMapper for categories, with CategoryId as the identifier column and the
 * deleted flag read from IsActive; callers then supply the key columns and the named value
 * cursors.
 */
package pl.com.galnolix.pos72db;

import unnamed.IdentifierFactory;
import unnamed.RecordCursor;

/**
 * Row mapper of category rows with their value lists tied by the key columns; CategoryId becomes
 * an identifier and IsActive is also read inverted as IsDeleted.
 */
class CategoryMultisetMapper extends DetailSetMapper {

    CategoryMultisetMapper(IdentifierFactory ids) {
        super(ids, "CategoryId");
        deletedFlag();
    }

    void setKeyColumns(String[] keyColumns) {
        setKeys(keyColumns);
    }

    void addMultiset(String name, RecordCursor cursor) {
        add(name, cursor);
    }
}
