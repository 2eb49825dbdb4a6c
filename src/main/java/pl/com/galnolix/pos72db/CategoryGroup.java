/*
 * Maps one CategoryGroup table row onto the name-to-value store it inherits from TableRecord. The
 * constructors and clone fill that store through fill or copyValuesTo, the getters and setters
 * read and write it by column name, and save turns it into an insert or an update. The static
 * helpers work on the table directly: they count rows changed since a date, look a group up by
 * external id, read all groups and soft-delete a group. Every method that takes closeAfter closes
 * the given connection in its finally block, so a caller who wants to reuse the connection passes
 * false.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.TableRecord;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.DbType;
import unnamed.NamedQueryParams;
import unnamed.QueryOptions;
import unnamed.RecordCursor;

/**
 * Creation and LastUpdate take the current time on insert, and LastUpdate on update. CatGroupId is
 * the key for both.
 */
public class CategoryGroup extends TableRecord implements Cloneable {
    /**
     * Passed to buildInsertSql in both insert paths of save.
     */
    private String[] insertSkipColumns = {"Creation", "LastUpdate"};
    /**
     * Passed to buildUpdateSql only when save updates an existing row.
     */
    private String[] updateSkipColumns = {"LastUpdate"};
    /**
     * Serves as the WHERE key for the update, and is also handed to the identity-insert and
     * generated-key checks in save.
     */
    private String[] keyColumns = {"CatGroupId"};
    /**
     * Only save uses this field; the static queries name the CategoryGroup table in their own SQL
     * text.
     */
    private String tableName = "CategoryGroup";

    /**
     * Two groups count as equal when their Names are equal (both null also counts as equal) and
     * their IsActive values match; CatGroupId, ExternalId and both dates are ignored. For example,
     * names "A" and "A" with IsActive 1 and 0 give false. Calling getName on a null argument
     * throws, so both arguments must be non-null.
     */
    public static boolean sameAs(CategoryGroup first, CategoryGroup second) {
        if ((first.getName() == null) && (second.getName() != null)) {
            return false;
        }
        if ((first.getName() != null) && (second.getName() == null)) {
            return false;
        }
        if ((first.getName() != null) && (second.getName() != null)) {
            if (!first.getName().equals(second.getName())) {
                return false;
            }
        }
        if ((first.getIsActive() != second.getIsActive())) {
            return false;
        }
        return true;
    }

    /**
     * An empty DataMap still runs fill, so fieldValues is created and every column passes through
     * the load calls before any setter is used.
     */
    public CategoryGroup() {
        fill(new DataMap());
    }

    public CategoryGroup(DataRecord dataMap) {
        fill(dataMap);
    }

    public void setCatGroupId(Integer val) {
        super.setValue("CatGroupId", val);
    }

    public Integer getCatGroupId() {
        return super.getInteger("CatGroupId");
    }

    public void setIsActive(int val) {
        super.setValue("IsActive", val);
    }

    public int getIsActive() {
        return super.getInteger("IsActive");
    }

    public void setName(String val) {
        super.setValue("Name", val);
    }

    public String getName() {
        return super.getString("Name");
    }

    public String getExternalId() {
        return super.getString("ExternalId");
    }

    public void setExternalId(String val) {
        super.setValue("ExternalId", val);
    }

    /**
     * A new HashMap replaces fieldValues, so any values set earlier are dropped. ExternalId is the
     * only column loaded with the extra true flag, and afterLoad runs once, after all six columns
     * are in place.
     */
    private void fill(DataRecord dataMap) {
        fieldValues = new HashMap<>();
        loadInteger("CatGroupId", dataMap);
        loadInteger("IsActive", dataMap);
        loadString("Name", dataMap);
        loadString("ExternalId", dataMap, true);
        loadDate("Creation", dataMap);
        loadDate("LastUpdate", dataMap);
        super.afterLoad();
    }

    public static int countSinceLastUpdate(DbConnection3 db, DatePeriod wybranyOkres, boolean closeAfter)
            throws DbException {

        // The description is read before the try block so that the error message can include it
        // even when the query fails.
        String sessionInfo = db.getDescription();

        try {
            ArrayList parametry = NamedQueryParams.newParams();
            parametry.add(NamedQueryParams.param("dLastUpdate", wybranyOkres));
            String zapytanie = "select Count(*) as Ile"
                    + " from CategoryGroup"
                    + " where LastUpdate>=:dLastUpdate";
            // The column alias Ile is the name the count is read back by.
            return NamedQueryParams.querySingle(db,
                    zapytanie, parametry, (QueryOptions) null, false).getInt("Ile");
        } catch (Throwable ex) {
            // The catch takes any Throwable, including errors, and replaces it with a DbException
            // that carries the session description.
            throw new DbException(
                    "[Pos72CategoryGroup.countSinceLastUpdate]"
                    + sessionInfo
                    + "Wystąpił błąd przy odczycie ilości grup kategorii z bazy");
        } finally {
            if (closeAfter) {
                db.close();
            }
        }
    }

    /**
     * Returns null both when no row matches and when the query throws DbException. cachedOnly
     * limits the search to active groups.
     */
    public static CategoryGroup findByExternalId(DbConnection3 db, String externalId,
            boolean cachedOnly, boolean closeAfter) {
        CategoryGroup group = null;
        try {
            DataRecord tmp;
            String query = "select * from CategoryGroup where ExternalId = :dExternalId";
            if (cachedOnly) {
                query += " and IsActive = 1";
            }
            // When several rows share the external id, the ordering puts the one with the smallest
            // CatGroupId first for querySingle.
            query += " order by CatGroupId";
            ArrayList params = NamedQueryParams.newParams();
            params.add(NamedQueryParams.param("dExternalId", externalId));
            tmp = NamedQueryParams.querySingle(db, query, params, (QueryOptions) null, false);
            if (tmp != null) {
                group = new CategoryGroup(tmp);
            }
        } catch (DbException ex) {
            // a failed lookup is reported as no match
        } finally {
            if (closeAfter) {
                db.close();
            }
        }
        return group;
    }

    /**
     * Builds one CategoryGroup per row, in CatGroupId order; with cachedOnly only IsActive = 1
     * rows are read. Any failure is rethrown as Exception, keeping its message and cause.
     */
    public static ArrayList<CategoryGroup> readAll(DbConnection3 db, boolean cachedOnly, boolean closeAfter)
            throws Exception {
        ArrayList<CategoryGroup> lista = new ArrayList<>();
        try {
            RecordCursor iterator;
            String query = "select * from CategoryGroup";
            if (cachedOnly) {
                query += " where IsActive = 1";
            }
            query += " order by CatGroupId";
            iterator = NamedQueryParams.query(db, query, NamedQueryParams.newParams(), (QueryOptions) null, false);
            while (iterator.next()) {

                lista.add(new CategoryGroup(iterator.getRecord()));
            }
        } catch (Throwable ex) {
            throw new Exception(ex.getMessage(), ex);
        } finally {
            if (closeAfter) {
                db.close();
            }
        }
        return lista;
    }

    /**
     * Soft-deletes a group: its CategoryGroupValue rows are removed and the group row is kept with
     * IsActive set to 0. Because the id is an int appended into the SQL, only digits and a sign
     * can enter the statement.
     */
    public static void deleteById(DbConnection3 db, int val, boolean closeAfter)
            throws Exception {
        String querySub, querySubMain;
        try {
            querySub = "delete from CategoryGroupValue where CatGroupId = "
                    + Integer.toString(val);
            querySubMain = "update CategoryGroup set IsActive=0 where CatGroupId = "
                    + Integer.toString(val);
            // The value rows are deleted before the group is deactivated. No transaction is opened
            // here, so if the second statement fails, the first has already run.
            NamedQueryParams.execute(db, querySub, "", false);
            NamedQueryParams.execute(db, querySubMain, "", false);
        } catch (Throwable ex) {
            throw new Exception("[Pos72CategoryGroup.usun] " + ex.getMessage(), ex);
        } finally {
            if (closeAfter) {
                db.close();
            }
        }
    }

    /**
     * With reactivate, save looks the key up and then either updates the existing row or inserts a
     * new one. Without reactivate, it always inserts. When the table reports a generated key, the
     * key returned by the insert is stored into CatGroupId. The connection is closed when
     * closeAfter is set, whatever the outcome.
     */
    public void save(boolean reactivate, DbConnection3 db, boolean closeAfter)
            throws DbException {
        boolean exists = false;
        try {
            if (reactivate) {
                // The same parameter list serves both the existence lookup and the update built
                // below.
                ArrayList params = buildParams(true);
                String query = "select CatGroupId"
                        + " from " + tableName
                        + " where CatGroupId = :dCatGroupId";

                // With a null CatGroupId the lookup is skipped and exists stays false, so the
                // record is inserted.
                if (getCatGroupId() != null) {
                    exists = NamedQueryParams.querySingle(db,
                            query, params, (QueryOptions) null, false) != null;
                }

                if (exists) {
                    // Creation is dropped from the values before buildUpdateSql runs, so it is not
                    // among the values this update works from.
                    removeValue("Creation");
                    query = buildUpdateSql(true,
                            tableName,
                            keyColumns,
                            updateSkipColumns
                    );
                    NamedQueryParams.execute(db,
                            query, params, "", false);
                } else {
                    String query2 = "";
                    // Only on MS SQL Server is buildIdentityInsertSql output placed in front of
                    // the insert; other databases get the plain insert.
                    if (db.getDbType() == DbType.MS_SQL_SERVER) {
                        query2 = buildIdentityInsertSql(tableName, keyColumns, true);
                    }
                    // Here exists is reused to mean that the table has a generated key; when true,
                    // the generated-key query is passed along so that execute can return the new
                    // id.
                    exists = super.hasGeneratedKey(tableName, keyColumns);
                    query = query2 + buildInsertSql(tableName,
                            insertSkipColumns,
                            keyColumns
                    );
                    int r = NamedQueryParams.execute(db,
                            query,
                            buildParams(false),
                            exists ? db.getGeneratedKeyQuery() : "",
                            false);
                    // A result of -1 is treated as "no key returned", and the current CatGroupId
                    // is kept.
                    if (r != -1) {
                        setCatGroupId(r);
                    }
                }
            } else {
                // This path inserts without checking whether the key already exists.
                String query2 = "";
                if (db.getDbType() == DbType.MS_SQL_SERVER) {
                    query2 = buildIdentityInsertSql(tableName, keyColumns, true);
                }
                exists = super.hasGeneratedKey(tableName, keyColumns);
                String query = query2 + buildInsertSql(tableName, insertSkipColumns, keyColumns);
                int r = NamedQueryParams.execute(db,
                        query,
                        buildParams(false),
                        exists ? db.getGeneratedKeyQuery() : "", false);
                if (r != -1) {
                    setCatGroupId(r);
                }
            }
            // markSaved is reached only when no statement threw.
            markSaved();
        } finally {
            if (closeAfter) {
                db.close();
            }
        }
    }

    @Override
    public Object clone() {
        CategoryGroup cloned = new CategoryGroup();
        super.copyValuesTo(cloned.fieldValues);
        return cloned;
    }
}
