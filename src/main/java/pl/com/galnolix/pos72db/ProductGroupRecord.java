/*
 * Maps a product group row onto RowEntity and adds group lookups. save chooses between insert and
 * update by whether the id is set and whether the row exists. read and findByExternalId return the
 * first matching row, or null, through first. readAll(conn) builds a map of every group by id.
 * Methods with a close flag close the connection when it is true; readAll(conn) never closes it.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryParam2;

/**
 * One ProductGroup row (GroupId generated): name, external id, the sale flags of its products and
 * whether the POS shows it.
 */
public class ProductGroupRecord extends RowEntity {

    public ProductGroupRecord() {
        // GroupId is both the generated column and the key, so an insert without an id gets a
        // generated one.
        super("ProductGroup", "GroupId", "GroupId");
    }

    public Integer getId() {
        return getInt("GroupId");
    }

    public void setId(Integer id) {
        set("GroupId", id);
    }

    public void setActive(int active) {
        set("IsActive", Integer.valueOf(active));
    }

    public void setName(String name) {
        set("Name", name);
    }

    public void setExternalId(String externalId) {
        set("ExternalId", externalId);
    }

    public void setCustomerAge(Integer age) {
        set("CustomerAge", age);
    }

    public void setQuantityRequired(int value) {
        set("QuantityRequired", Integer.valueOf(value));
    }

    public void setWeightRequired(int value) {
        set("WeightRequired", Integer.valueOf(value));
    }

    public void setSerialNumberRequired(int value) {
        set("SerialNumberRequired", Integer.valueOf(value));
    }

    public void setHiddenOnPanels(int value) {
        set("HiddenOnPanels", Integer.valueOf(value));
    }

    public void setHiddenOnBiller(int value) {
        set("HiddenOnBiller", Integer.valueOf(value));
    }

    public void setCreation(DatePeriod creation) {
        set("Creation", creation == null ? null : creation.toTimestamp());
    }

    public Integer getDisplayed() {
        return getInt("Displayed");
    }

    public void setDisplayed(int displayed) {
        set("Displayed", Integer.valueOf(displayed));
    }

    /**
     * A group without id is inserted; a group with an id is updated, or inserted under that id
     * when it is missing and allowInsert. touchLastUpdate stamps LastUpdate with the current time.
     */
    public void save(boolean touchLastUpdate, boolean allowInsert, DbConnection3 conn, boolean close) throws DbException {
        try {
            // LastUpdate is set before the branch, so whichever insert or update follows writes
            // it.
            if (touchLastUpdate) {
                set("LastUpdate", DateUtils.now().toTimestamp());
            }
            // The cases are: no id inserts and takes a generated id; id 7 present updates row 7;
            // id 7 missing inserts row 7 only with allowInsert, and otherwise nothing is written
            // and no error is raised.
            if (getId() == null) {
                // The inner calls never close the connection, so it stays open between existsRow
                // and the write; only the finally block closes it.
                insertRow(conn, false);
            } else if (existsRow(conn, false)) {
                updateRow(conn, false);
            } else if (allowInsert) {
                insertRow(conn, false);
            }
        } finally {
            // Runs on success and on failure alike, so close true always ends the connection.
            if (close) {
                conn.close();
            }
        }
    }

    // The group of the id (active or not), or null.
    public static ProductGroupRecord read(DbConnection3 conn, int id, boolean close) throws DbException {
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("dGroupId", Integer.valueOf(id)));
        // The query selects by GroupId, and first returns the first row read, or null when there
        // is none.
        return first(readAll(conn, "SELECT * FROM ProductGroup WHERE GroupId=:dGroupId", params, ProductGroupRecord::new, close));
    }

    // The active group of the external id, or (activeOnly false) the group of that id in any state; null when none.
    public static ProductGroupRecord findByExternalId(DbConnection3 conn, String externalId, boolean close) throws DbException {
        // This overload always restricts the search to active groups.
        return findByExternalId(conn, externalId, true, close);
    }

    public static ProductGroupRecord findByExternalId(DbConnection3 conn, String externalId, boolean activeOnly, boolean close)
            throws DbException {
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("dExternalId", externalId));
        // When several groups match, ORDER BY GroupId makes first return the lowest id. With
        // activeOnly false, inactive groups are matched too.
        return first(readAll(conn, "SELECT * FROM ProductGroup WHERE ExternalId=:dExternalId"
                + (activeOnly ? " AND IsActive=1" : "") + " ORDER BY GroupId", params, ProductGroupRecord::new, close));
    }

    // All groups by their id.
    public static HashMap<Integer, ProductGroupRecord> readAll(DbConnection3 conn) throws DbException {
        // Passes close false and has no close flag, so the caller still owns the open connection
        // afterwards.
        HashMap<Integer, ProductGroupRecord> groups = new HashMap<Integer, ProductGroupRecord>();
        for (ProductGroupRecord g : readAll(conn, "SELECT * FROM ProductGroup", NamedQueryParams.newParams(),
                ProductGroupRecord::new, false)) {
            groups.put(g.getId(), g);
        }
        return groups;
    }

    private static ProductGroupRecord first(ArrayList<ProductGroupRecord> list) {
        // An empty list gives null; otherwise the result is the first row in query order.
        return list.isEmpty() ? null : list.get(0);
    }
}
