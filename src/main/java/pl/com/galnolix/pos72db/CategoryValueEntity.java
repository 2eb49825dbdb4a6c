/*
 * Reads, writes and deletes CategoryValue rows. An instance starts blank or with a record's Name,
 * gets its ids through the setters and is stored by write. readByCategoryId loads every value of
 * one category keyed by id. delete removes one row by id and does not touch ProductCategoryValue
 * links.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One CategoryValue row: a value of a product category; CategoryValueId is generated on insert
 * unless set.
 */
class CategoryValueEntity extends RowEntity {

    CategoryValueEntity() {
        super("CategoryValue", "CategoryValueId", "CategoryValueId");
    }

    /** A value with the Name of the record. */
    CategoryValueEntity(DataRecord record) {
        this();
        // Only Name is taken; the id, CategoryId and ExternalId must be set separately.
        fillColumns(record, "Name");
    }

    void setId(Integer value) {
        set("CategoryValueId", value);
    }

    Integer getId() {
        return getInt("CategoryValueId");
    }

    void setExternalId(String value) {
        set("ExternalId", value);
    }

    void setCategoryId(Integer value) {
        set("CategoryId", value);
    }

    /** With checkExisting a stored value of the same id is updated; otherwise it is inserted. */
    void write(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        saveOrInsert(checkExisting, conn, close);
    }

    /** The values of the category by id. */
    static HashMap<Integer, CategoryValueEntity> readByCategoryId(DbConnection3 conn, int categoryId, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dCategoryId", Integer.valueOf(categoryId)));
        HashMap<Integer, CategoryValueEntity> map = new HashMap<Integer, CategoryValueEntity>();
        // Filters on CategoryId only, so the values of every state are returned.
        for (CategoryValueEntity v : readAll(conn, "SELECT * FROM CategoryValue WHERE CategoryId=:dCategoryId", p,
                CategoryValueEntity::new, close)) {
            // The map is keyed by CategoryValueId; a category with no values gives an empty map.
            map.put(v.getId(), v);
        }
        return map;
    }

    static void delete(DbConnection3 conn, int categoryValueId, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dId", Integer.valueOf(categoryValueId)));
        NamedQueryParams.execute(conn, "DELETE FROM CategoryValue WHERE CategoryValueId=:dId", p, "", close);
    }
}
