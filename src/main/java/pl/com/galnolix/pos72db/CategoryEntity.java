/*
 * Wraps one Category row for writing: the record constructor copies Name, Creation and LastUpdate.
 * The setters fill CategoryId and IsActive, and write hands the row to the inherited saveOrInsert,
 * which inserts or updates it.
 */
package pl.com.galnolix.pos72db;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;

/**
 * One Category row (a product category); CategoryId is generated on insert unless set.
 */
class CategoryEntity extends RowEntity {

    CategoryEntity(DataRecord record) {
        // The arguments are the table, the generated-id column, then the key columns, so
        // CategoryId is both the identity and the only key.
        super("Category", "CategoryId", "CategoryId");
        fillColumns(record, "Name", "Creation", "LastUpdate");
    }

    void setId(Integer value) {
        set("CategoryId", value);
    }

    Integer getId() {
        return getInt("CategoryId");
    }

    /**
     * IsActive is held as an int; CategoryMapper reads 1 as active and any other value as deleted.
     */
    void setActive(int value) {
        set("IsActive", Integer.valueOf(value));
    }

    /** With checkExisting a stored category of the same id is updated; otherwise it is inserted. */
    void write(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        saveOrInsert(checkExisting, conn, close);
    }

    @Override
    boolean hasLastUpdate() {
        return true;
    }
}
