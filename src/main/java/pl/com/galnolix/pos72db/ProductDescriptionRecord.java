/*
 * Reads and writes product description rows, and converts them to and from a map of kind to text.
 * The two readers key rows by kind and position, prefixing the product id when several products
 * are read. toValueMap collapses a product's rows to one text per kind. fromValueMap builds
 * position-0 rows from such a map, and those rows still need setProductId before save. RowEntity
 * does the row storage.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One ProductDescription row: the text (Description) of one kind (DescType) and position (Ordinal)
 * of a product. A product has at most one row of a kind and position.
 */
public class ProductDescriptionRecord extends RowEntity {

    /**
     * Passes no generated column; ProductId, DescType and Ordinal are the key columns, matching
     * the rule of one row per kind and position.
     */
    public ProductDescriptionRecord() {
        super("ProductDescription", null, "ProductId", "DescType", "Ordinal");
    }

    public int getType() {
        // A NULL DescType reads as 0, and getIndex treats a NULL Ordinal the same way, so such
        // rows share key parts with kind or position 0.
        Integer type = getInt("DescType");
        return type == null ? 0 : type.intValue();
    }

    public int getIndex() {
        Integer index = getInt("Ordinal");
        return index == null ? 0 : index.intValue();
    }

    public String getValue() {
        return getStr("Description");
    }

    public void setProductId(Integer productId) {
        set("ProductId", productId);
    }

    // With checkExisting the stored row of the same product, kind and position is updated;
    // otherwise the row is inserted.
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        saveOrInsert(checkExisting, conn, close);
    }

    /**
     * The descriptions of every product, or of the products changed after since, keyed
     * "productId:type:index".
     */
    public static HashMap<String, ProductDescriptionRecord> readAll(DbConnection3 conn, DatePeriod since, boolean close)
            throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        String sql = "SELECT * FROM ProductDescription";
        // Only products whose LastUpdate is strictly after the start are included; with since null
        // every description is read.
        if (since != null) {
            sql += " WHERE ProductId IN (SELECT ProductId FROM Product P WHERE P.LastUpdate > :dStart)";
            p.add(NamedQueryParams.param("dStart", since.toTimestamp()));
        }
        HashMap<String, ProductDescriptionRecord> map = new HashMap<String, ProductDescriptionRecord>();
        for (ProductDescriptionRecord d : readAll(conn, sql + " ORDER BY ProductId", p, ProductDescriptionRecord::new,
                close)) {
            // Keys look like 12:3:0 for product 12, kind 3, position 0. A later row with the same
            // key replaces an earlier one.
            map.put(d.getInt("ProductId") + ":" + d.key(), d);
        }
        return map;
    }

    // The descriptions of one product, keyed "type:index".
    public static HashMap<String, ProductDescriptionRecord> readByProductId(DbConnection3 conn, int productId,
            boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dProductId", Integer.valueOf(productId)));
        HashMap<String, ProductDescriptionRecord> map = new HashMap<String, ProductDescriptionRecord>();
        for (ProductDescriptionRecord d : readAll(conn, "SELECT * FROM ProductDescription WHERE ProductId=:dProductId",
                p, ProductDescriptionRecord::new, close)) {
            // Keys here carry no product id, for example 3:0 for kind 3, position 0.
            map.put(d.key(), d);
        }
        return map;
    }

    // The text of each kind; of several positions of one kind the lowest one.
    public static HashMap<Integer, String> toValueMap(Iterator<ProductDescriptionRecord> descriptions) {
        HashMap<Integer, String> values = new HashMap<Integer, String>();
        // positions remembers the lowest position seen for each kind, and values keeps the text
        // found at that position.
        HashMap<Integer, Integer> positions = new HashMap<Integer, Integer>();
        while (descriptions.hasNext()) {
            ProductDescriptionRecord d = descriptions.next();
            Integer type = Integer.valueOf(d.getType());
            Integer known = positions.get(type);
            // The comparison is strictly less-than. Rows of kind 3 at positions 2, 0 and 1 leave
            // the text of position 0, and of two rows at the same position the first one seen is
            // kept.
            if (known == null || d.getIndex() < known.intValue()) {
                positions.put(type, Integer.valueOf(d.getIndex()));
                values.put(type, d.getValue());
            }
        }
        return values;
    }

    // One description at position 0 for each kind and text, without a product yet.
    public static ArrayList<ProductDescriptionRecord> fromValueMap(HashMap<Integer, String> values) {
        ArrayList<ProductDescriptionRecord> list = new ArrayList<ProductDescriptionRecord>();
        // The list follows the map's key order, which HashMap does not fix. ProductId stays unset
        // until setProductId is called.
        for (Integer type : values.keySet()) {
            ProductDescriptionRecord d = new ProductDescriptionRecord();
            d.set("DescType", type);
            d.set("Ordinal", Integer.valueOf(0));
            d.set("Description", values.get(type));
            list.add(d);
        }
        return list;
    }

    public static void delete(DbConnection3 conn, int productId, int type, int index, boolean close) throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dProductId", Integer.valueOf(productId)));
        p.add(NamedQueryParams.param("dType", Integer.valueOf(type)));
        p.add(NamedQueryParams.param("dIndex", Integer.valueOf(index)));
        // Removes at most the single row with that product, kind and position.
        NamedQueryParams.execute(conn, "DELETE FROM ProductDescription WHERE ProductId=:dProductId AND DescType=:dType"
                + " AND Ordinal=:dIndex", p, "", close);
    }

    /**
     * Kind and position joined by a colon; this is the shared part of both readers' map keys.
     */
    private String key() {
        return getType() + ":" + getIndex();
    }
}
