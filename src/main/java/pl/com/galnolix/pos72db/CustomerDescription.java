/*
 * Maps one CustomerDescription row keyed by customer, type and ordinal, and offers bulk
 * operations: deleting every row of one type for a customer, and two reads that keep only the
 * lowest-ordinal row per type or per customer. The reads load every matching row through readAll
 * and filter in memory. They rely on ORDER BY so that the first row seen for a key is the one
 * kept.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One CustomerDescription row: a typed text of a customer, split into rows by Ordinal.
 */
public class CustomerDescription extends RowEntity {

    public CustomerDescription() {
        // There is no generated column, so a text split over several rows needs a distinct Ordinal
        // for each row of the same customer and type.
        super("CustomerDescription", null, "CustomerId", "DescType", "Ordinal");
    }

    /** A description with the description columns the record has. */
    public CustomerDescription(DataRecord record) {
        this();
        fillColumns(record, "CustomerId", "DescType", "Ordinal", "Description");
    }
    public void setCustomerId(Integer value) {
        set("CustomerId", value);
    }

    public Integer getCustomerId() {
        return getInt("CustomerId");
    }

    public void setDescType(Integer value) {
        set("DescType", value);
    }

    public Integer getDescType() {
        return getInt("DescType");
    }

    public void setOrdinal(Integer value) {
        set("Ordinal", value);
    }

    public void setDescription(String value) {
        set("Description", value);
    }

    public String getDescription() {
        return getStr("Description");
    }

    /** With checkExisting a stored row of the same key is updated; otherwise the row is inserted. */
    public void write(boolean checkExisting, DbConnection3 conn, boolean close) throws DbException {
        saveOrInsert(checkExisting, conn, close);
    }

    public void insert(DbConnection3 conn) throws DbException {
        insertRow(conn, false);
    }

    public void update(DbConnection3 conn) throws DbException {
        updateRow(conn, false);
    }

    /** Deletes the descriptions of the type of the customer. */
    public static void delete(DbConnection3 conn, int customerId, int descType) throws DbException {
        // Removes every ordinal of the type in one statement and passes false for close.
        NamedQueryParams.execute(conn, "DELETE FROM CustomerDescription WHERE CustomerId=:dCustomerId AND DescType=:dDescType",
                params(customerId, descType), "", false);
    }

    /** The first description (by Ordinal) of each of the types of the customer, by type. */
    public static HashMap<Integer, CustomerDescription> readByTypes(DbConnection3 conn, int customerId, List<?> types, boolean close)
            throws DbException {
        HashMap<Integer, CustomerDescription> map = new HashMap<Integer, CustomerDescription>();
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dCustomerId", Integer.valueOf(customerId)));
        // Every description of the customer is read, not just the wanted types; the filtering
        // happens below.
        for (CustomerDescription d : readAll(conn, "SELECT * FROM CustomerDescription WHERE CustomerId=:dCustomerId ORDER BY DescType, Ordinal",
                p, CustomerDescription::new, close)) {
            // contains uses equals, so types must hold Integer values; a Long 3 would not match
            // DescType 3. For example, rows (type 2, ordinal 0) and (type 2, ordinal 1) keep only
            // ordinal 0, and a requested type with no rows is simply absent from the map.
            if (types.contains(d.getDescType()) && !map.containsKey(d.getDescType())) {
                map.put(d.getDescType(), d);
            }
        }
        return map;
    }

    /** The first description (by Ordinal) of the type of every customer, by customer. */
    public static HashMap<Integer, CustomerDescription> readByType(DbConnection3 conn, int descType, boolean close) throws DbException {
        HashMap<Integer, CustomerDescription> map = new HashMap<Integer, CustomerDescription>();
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dDescType", Integer.valueOf(descType)));
        for (CustomerDescription d : readAll(conn, "SELECT * FROM CustomerDescription WHERE DescType=:dDescType ORDER BY CustomerId, Ordinal",
                p, CustomerDescription::new, close)) {
            // Rows arrive sorted by CustomerId and then Ordinal, so the first row seen for each
            // customer has its lowest ordinal and the later ones are skipped.
            if (!map.containsKey(d.getCustomerId())) {
                map.put(d.getCustomerId(), d);
            }
        }
        return map;
    }

    /**
     * These parameter names must match :dCustomerId and :dDescType in the delete statement.
     */
    private static ArrayList<QueryParam2> params(int customerId, int descType) {
        ArrayList<QueryParam2> p = NamedQueryParams.newParams();
        p.add(NamedQueryParams.param("dCustomerId", Integer.valueOf(customerId)));
        p.add(NamedQueryParams.param("dDescType", Integer.valueOf(descType)));
        return p;
    }}
