package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * A flag of a product kept as a ProductDescription row of one kind (DescType; 17: blocked for
 * labels): the product (ProductId), the flag value (Ordinal) and a text (Description).
 */
public class ProductFlagRecord extends RowEntity {

    public ProductFlagRecord() {
        super("ProductDescription", null, "ProductId", "DescType");
    }

    /** The flags of the kind, keyed by product id. */
    public static HashMap<Integer, ProductFlagRecord> readByType(DbConnection3 conn, int type, boolean close)
            throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dType", Integer.valueOf(type)));
        HashMap<Integer, ProductFlagRecord> map = new HashMap<Integer, ProductFlagRecord>();
        for (ProductFlagRecord r : readAll(conn, "SELECT * FROM ProductDescription WHERE DescType=:dType ORDER BY ProductId",
                p, ProductFlagRecord::new, close)) {
            map.put(r.getId(), r);
        }
        return map;
    }

    /** Sets the value of the product's flag of the kind. */
    public static void updateValue(DbConnection3 conn, int productId, int type, int value, boolean close)
            throws DbException {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dValue", Integer.valueOf(value)));
        p.add(NamedQueryParams.param("dProductId", Integer.valueOf(productId)));
        p.add(NamedQueryParams.param("dType", Integer.valueOf(type)));
        NamedQueryParams.execute(conn, "UPDATE ProductDescription SET Ordinal=:dValue WHERE ProductId=:dProductId"
                + " AND DescType=:dType", p, "", close);
    }

    public Integer getId() {
        return getInt("ProductId");
    }

    public void setId(Integer value) {
        set("ProductId", value);
    }

    public void setType(int value) {
        set("DescType", Integer.valueOf(value));
    }

    public int getValue() {
        Integer value = getInt("Ordinal");
        return value == null ? 0 : value.intValue();
    }

    public void setValue(int value) {
        set("Ordinal", Integer.valueOf(value));
    }

    public void setDescription(String value) {
        set("Description", value);
    }

    /** With checkExisting the stored flag is updated when it exists; otherwise inserted. */
    public void save(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        saveOrInsert(checkExisting, conn, close);
    }
}
