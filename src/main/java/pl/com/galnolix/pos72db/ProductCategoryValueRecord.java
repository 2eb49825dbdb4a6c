/*
 * Maps one link between a product and a category value onto RowEntity, which does the row work.
 * The static methods read all links of a product or delete a single link by its two ids. An
 * instance saves itself through saveOrInsert.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One ProductCategoryValue row: the link of a product to a category value.
 */
public class ProductCategoryValueRecord extends RowEntity {

    public ProductCategoryValueRecord() {
        // Passes no generated column (null) and names ProductId and CategoryValueId as the key
        // columns, so one product can link to many values.
        super("ProductCategoryValue", null, "ProductId", "CategoryValueId");
    }

    public Integer getProductId() {
        return getInt("ProductId");
    }

    public void setProductId(Integer productId) {
        set("ProductId", productId);
    }

    public Integer getCategoryValueId() {
        return getInt("CategoryValueId");
    }

    public void setCategoryValueId(Integer categoryValueId) {
        set("CategoryValueId", categoryValueId);
    }

    // With checkExisting an existing link is kept; otherwise the link is inserted.
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        saveOrInsert(checkExisting, conn, close);
    }

    /**
     * Returns all links of the product in the order the database returns them; close is handed on
     * to readAll.
     */
    public static ArrayList<ProductCategoryValueRecord> readByProductId(DbConnection3 conn, int productId, boolean close)
            throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dProductId", Integer.valueOf(productId)));
        return readAll(conn, "SELECT * FROM ProductCategoryValue WHERE ProductId=:dProductId", p,
                ProductCategoryValueRecord::new, close);
    }

    public static void delete(DbConnection3 conn, int productId, int categoryValueId, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dProductId", Integer.valueOf(productId)));
        p.add(NamedQueryParams.param("dValueId", Integer.valueOf(categoryValueId)));
        // Deletes only the row that matches both ids; the product's other links stay.
        NamedQueryParams.execute(conn, "DELETE FROM ProductCategoryValue WHERE ProductId=:dProductId"
                + " AND CategoryValueId=:dValueId", p, "", close);
    }
}
