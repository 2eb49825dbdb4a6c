/*
 * Static helper for ProductCategoryValue rows; deleteByCategoryValueId drops every link to one
 * category value in one statement.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * The links of products to category values (ProductCategoryValue).
 */
final class CategoryValueLinkDb {

    /**
     * The private constructor means the class is never instantiated.
     */
    private CategoryValueLinkDb() {
    }

    /** Removes the value from all products. */
    static void deleteByCategoryValueId(DbConnection3 conn, int categoryValueId, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dId", Integer.valueOf(categoryValueId)));
        // Matches on CategoryValueId alone, so zero, one or many product links are removed.
        NamedQueryParams.execute(conn, "DELETE FROM ProductCategoryValue WHERE CategoryValueId=:dId", p, "", close);
    }
}
