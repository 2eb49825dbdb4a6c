/*
 * Wraps ProductSet rows keyed by MainProductId and SetElementId. findByProduct returns the rows of
 * one product and SetType as KitItem objects, sorted by element id.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/** One element of a product kit: a ProductSet row of the main product and kit type (SetType). */
public class KitItem extends RowEntity {

    public KitItem() {
        super("ProductSet", null, "MainProductId", "SetElementId");
    }

    /** The elements of the product's kit of the type, in element order. */
    public static ArrayList<KitItem> findByProduct(DbConnection3 conn, int productId, int setType, boolean close)
            throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dProductId", Integer.valueOf(productId)));
        p.add(NamedQueryParams.param("dType", Integer.valueOf(setType)));
        // KitItem::new is the factory readAll calls for each row read.
        return readAll(conn, "SELECT * FROM ProductSet WHERE MainProductId=:dProductId AND SetType=:dType ORDER BY SetElementId",
                p, KitItem::new, close);
    }

    /** The element (its product id) as text. */
    public String getCode() {
        // KitItemInfo.findByCodes parses this text back into a ProductId.
        return getStr("SetElementId");
    }
}
