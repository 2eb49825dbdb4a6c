/*
 * Static data access for the UnitName table. Private helpers build SQL with positional
 * placeholders, and the public methods fill those placeholders through DbConnectionFactory, then
 * run them on the caller's session. Ids are converted through the static IdentifierFactory, which
 * setContext must install before any id-handling method is called. Deletes are soft: they set
 * IsActive to 0. write serves normal edits and the synchronization modes, while writeFromExternal
 * matches incoming units by external id or by name. The members at the end forward to the main
 * methods under other names.
 */
package pl.com.galnolix.pos72db;

import unnamed.ConnectionException;
import java.util.ArrayList;

import unnamed.ProductRef2;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.IdentifierFactory;
import unnamed.RecordUtils;
import unnamed.DbConnectionFactory;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordException;

public class UnitNameDao {

    /**
     * One shared instance for all callers and threads; it stays null until setContext is called.
     * idParams, createIntIdentifier and getIntValue in this class go through it, even in methods
     * that also receive a konfig argument.
     */
    private static IdentifierFactory context = null;

    private static IdentifierFactory getContext() {
        return context;
    }

    public static void setContext(IdentifierFactory context) {
        UnitNameDao.context = context;
    }

    private static String selectColumns() {
        // Every read query starts from this column list, which is what UnitNameMapper receives.
        return "SELECT Creation,LastUpdate,IsActive,UnitNameId,Name,Precission, ExternalId FROM UnitName";
    }

    private static String selectById() {
        return selectColumns() + " WHERE UnitNameId=?";
    }

    private static String selectActive() {
        return selectColumns() + " WHERE isActive = 1 ";
    }

    private static String insertPrefix() {
        // The VALUES list is left open after four placeholders so that callers can append the
        // Creation and LastUpdate values; positions 1 to 4 are the ones buildParams fills.
        return "INSERT INTO UnitName(IsActive,Name,Precission,ExternalId,Creation,LastUpdate) VALUES(?,?,?,?";
    }

    private static String insertWithGetDates() {
        // Both dates come from the database server clock.
        return insertPrefix() + ",getdate(),getdate())";
    }

    private static String insertWithCreation() {
        // Creation is bound as parameter 5, and LastUpdate comes from the server.
        return insertPrefix() + ",?,getDate())";
    }

    private static String updatePrefix() {
        return "UPDATE UnitName SET  IsActive=?,Name=? , Precission=?,ExternalId=? ";
    }

    private static String updateById() {
        // Parameter 5 is the UnitNameId.
        return updatePrefix() + ",LastUpdate=getdate()  WHERE UnitNameId=?";
    }

    /**
     * The flag chooses where LastUpdate comes from. When true, it is parameter 6 and the id is
     * parameter 7; otherwise getDate() supplies it and the id is parameter 6. write passes its
     * withDate value here.
     */
    private static String updateWithCreation(boolean identityInsert) {
        if (identityInsert) {
            return updatePrefix() + ",Creation=?,LastUpdate=? WHERE UnitNameId=?";
        } else {
            return updatePrefix() + ",Creation=?,LastUpdate=getDate()  WHERE UnitNameId=?";
        }
    }

    /**
     * The id is always the last placeholder: 7th when withDate, otherwise 6th, with LastUpdate
     * taken from getDate().
     */
    private static String insertWithId(boolean withDate) {
        if (withDate) {
            return "INSERT INTO UnitName(IsActive,Name,Precission,ExternalId,Creation,LastUpdate,UnitNameId) VALUES(?,?,?,?,?,?,?)";
        } else {
            return "INSERT INTO UnitName(IsActive,Name,Precission,ExternalId,Creation,LastUpdate,UnitNameId) VALUES(?,?,?,?,?,getDate(),?)";
        }
    }

    private static String deactivateById() {
        // Setting LastUpdate together with IsActive makes the deactivation show up in
        // readSinceLastUpdate and countSinceLastUpdate.
        return "UPDATE UnitName SET IsActive=0 , LastUpdate=getDate() WHERE UnitNameId=?";
    }

    private static String selectLastUpdateById() {
        return "Select LastUpdate from UnitName WHERE UnitNameId=?";
    }

    /**
     * Marks the unit inactive and returns a small record with the id and IsDeleted = true; the row
     * is not read back.
     */
    public static DataRecord deleteById(ProductRef2 id, DbConnection3 sesja,
            boolean closeAfter) throws DbException {
        ArrayList<QueryParam2> parametry = null;
        try {
            parametry = DbConnectionFactory.idParams(id, getContext());
            DbConnectionFactory.execute(sesja, deactivateById(), parametry, "", closeAfter);
        } catch (DbException e) {
            throw new DbException(e.getMessage(), e);
        }
        DataMap dataMap = new DataMap();
        dataMap.put("UnitNameId", id);
        dataMap.put("IsDeleted", true);
        return dataMap;
    }

    /**
     * The id parameter is built through the static context, and konfig is used only for the row
     * mapper.
     */
    public static DataRecord readById(ProductRef2 id, DbConnection3 sesja, IdentifierFactory konfig,
            boolean closeAfter) throws DbException {
        ArrayList<QueryParam2> parametry = null;
        try {
            parametry = DbConnectionFactory.idParams(id, getContext());
            UnitNameMapper mapOprisDlaJednMiary
                    = new UnitNameMapper(konfig);
            return DbConnectionFactory.querySingle(sesja, selectById(), parametry,
                    mapOprisDlaJednMiary, "blad UnitNameReadById",
                    closeAfter);
        } catch (DbException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    /**
     * Same as the three-argument overload with closeAfter set to true.
     */
    public static RecordCursor readAll(DbConnection3 sesja, IdentifierFactory konfig)
            throws DbException {

        ArrayList<QueryParam2> parametry = new ArrayList<>();
        try {
            UnitNameMapper mapOprisDlaJednMiary
                    = new UnitNameMapper(konfig);
            return DbConnectionFactory.query(sesja, selectActive(), parametry,
                    mapOprisDlaJednMiary, true);
        } catch (DbException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    public static RecordCursor readAll(DbConnection3 sesja, IdentifierFactory konfig,
            boolean closeAfter)
            throws DbException {

        ArrayList<QueryParam2> parametry = new ArrayList<>();
        try {
            UnitNameMapper mapOprisDlaJednMiary
                    = new UnitNameMapper(konfig);
            return DbConnectionFactory.query(sesja, selectActive(), parametry,
                    mapOprisDlaJednMiary, closeAfter);
        } catch (DbException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    /**
     * Fills positions 1 to 4 shared by insertPrefix, updatePrefix and insertWithId. IsActive is
     * the inverse of IsDeleted, so IsDeleted = true binds 0. A record without ExternalId binds "".
     */
    private static ArrayList<QueryParam2> buildParams(DataRecord dataMap) throws RecordException {
        ArrayList<QueryParam2> parametry = new ArrayList<>();
        try {
            parametry.add(DbConnectionFactory.param(1, dataMap.getBoolean("IsDeleted") ? 0 : 1));
            parametry.add(DbConnectionFactory.param(2, dataMap.getString("Name")));
            parametry.add(DbConnectionFactory.param(3, dataMap.getInteger("Precission")));
            if (dataMap.hasField("ExternalId")) {
                parametry.add(DbConnectionFactory.param(4, dataMap.getString("ExternalId")));
            } else {
                parametry.add(DbConnectionFactory.param(4, ""));
            }
        } catch (RecordException e) {
            throw e;
        }
        return parametry;
    }

    /**
     * Branches on whether UnitNameId is null. A null id is inserted: NORMAL uses server dates, and
     * the synchronization modes keep the incoming Creation. A non-null id is handled per mode:
     * SYNCHRONIZATION inserts with that id; SYNCHRONIZATION_WITH_CHECK and REGENERATEDATABASE
     * insert or update depending on whether the row exists; NORMAL updates by id. A
     * RecordException from a missing or invalid field surfaces as DbException.
     */
    public static DataRecord write(DataRecord dataMap, DbConnection3 sesja,
            String komunikat, CurrencyWriteMode mode, boolean identityInsert, boolean closeAfter)
            throws DbException {
        ArrayList<QueryParam2> parametry = new ArrayList<>();

        try {
            int id_ret = -1;

            ProductRef2 id = dataMap.getRef("UnitNameId");

            // getRef must return an object, because only its isNull state is tested.
            if (id.isNull()) {
                parametry = buildParams(dataMap);
                if (mode == CurrencyWriteMode.SYNCHRONIZATION || mode == CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK
                        || mode == CurrencyWriteMode.REGENERATEDATABASE) {
                    parametry.add(DbConnectionFactory.param(5, dataMap.getDate("Creation")));
                    id_ret = DbConnectionFactory.execute(sesja, insertWithCreation(), parametry, komunikat, closeAfter);
                }
                // If mode matches none of the checks, no SQL runs, and the id below is built from
                // -1.
                if (mode == CurrencyWriteMode.NORMAL) {
                    id_ret = DbConnectionFactory.execute(sesja, insertWithGetDates(), parametry, komunikat, closeAfter);
                }
                DataMap tmp = new DataMap();
                // The value returned by execute becomes the new UnitNameId, so the context must be
                // set.
                tmp.put("UnitNameId", getContext().createIntIdentifier(id_ret));
                return RecordUtils.merge(dataMap, tmp);
            } else {

                parametry = buildParams(dataMap);
                // In this mode a row with the given id is inserted without first checking whether
                // it exists; LastUpdate comes from getDate().
                if (mode == CurrencyWriteMode.SYNCHRONIZATION) {
                    parametry.add(DbConnectionFactory.param(5, dataMap.getDate("Creation")));
                    // Parameter 6 matches the id placeholder of insertWithId(false), whose
                    // LastUpdate is getDate().
                    parametry.add(DbConnectionFactory.param(6, getContext().getIntValue(dataMap.getRef("UnitNameId"))));
                    String query;
                    if (identityInsert) {
                        query = " SET IDENTITY_INSERT unitname ON; " + insertWithId(false);
                        // Switched off again in the same batch: it is per session and on for one table only.
                        query += "; SET IDENTITY_INSERT unitname OFF; ";
                    } else {
                        query = insertWithId(false);
                    }
                    id_ret = DbConnectionFactory.execute(sesja, query, parametry, "", closeAfter);
                    DataMap tmp = new DataMap();
                    tmp.put("UnitNameId", getContext().createIntIdentifier(id_ret));
                    // As with a new insert, the result of execute replaces UnitNameId in the
                    // returned record.
                    dataMap = RecordUtils.merge(dataMap, tmp);
                }
                if (mode == CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK || mode == CurrencyWriteMode.REGENERATEDATABASE) {
                    // a failed lookup means the record does not exist yet
                    boolean istnieje = false;
                    try {
                        istnieje = true;
                        // The lookup reuses the session with closeAfter false, so the insert or
                        // update that follows can still run on it.
                        DataRecord tmpRecord = DbConnectionFactory.querySingle(sesja, selectLastUpdateById(),
                                DbConnectionFactory.idParams(dataMap.getRef("UnitNameId"), getContext()),
                                new LastUpdateMapper4(), "", false);
                        // A stored LastUpdate strictly later than the incoming one stops the
                        // write, and the record is returned unchanged. For example, stored 10:05
                        // against incoming 10:00 writes nothing, while equal times are
                        // overwritten.
                        if (mode == CurrencyWriteMode.REGENERATEDATABASE) {
                            if (tmpRecord.getDate("LastUpdate").after(
                                    dataMap.getDate("LastUpdate"))) {
                                return dataMap;
                            }
                        }
                    } catch (DbException e) {
                        istnieje = false;
                    }
                    // WITH_CHECK binds 5 = Creation and 6 = id, with LastUpdate from getDate().
                    // REGENERATEDATABASE binds 5 = Creation, 6 = the incoming LastUpdate and 7 =
                    // id, so the source timestamp is kept.
                    parametry.add(DbConnectionFactory.param(5, dataMap.getDate("Creation")));
                    String query;
                    boolean withDate = false;
                    if (mode == CurrencyWriteMode.REGENERATEDATABASE) {
                        withDate = true;
                        parametry.add(DbConnectionFactory.param(6, dataMap.getDate("LastUpdate")));
                        parametry.add(DbConnectionFactory.param(7, getContext().getIntValue(dataMap.getRef("UnitNameId"))));
                    } else {
                        parametry.add(DbConnectionFactory.param(6, getContext().getIntValue(dataMap.getRef("UnitNameId"))));
                    }
                    if (istnieje == false) {
                        if (identityInsert) {
                            query = " SET IDENTITY_INSERT unitname ON; " + insertWithId(withDate);
                            query += "; SET IDENTITY_INSERT unitname OFF; ";
                        } else {
                            query = insertWithId(withDate);
                        }
                        DbConnectionFactory.execute(sesja, query, parametry, "", closeAfter);
                    } else {
                        // The same list serves the update: four updatePrefix values, then
                        // Creation, the optional LastUpdate and the id in the WHERE clause.
                        DbConnectionFactory.execute(sesja, updateWithCreation(withDate), parametry, "", closeAfter);
                    }
                }
                if (mode == CurrencyWriteMode.NORMAL) {
                    // Creation is left untouched here, and LastUpdate is set by the server.
                    parametry.add(DbConnectionFactory.param(5, getContext().getIntValue(dataMap.getRef("UnitNameId"))));
                    DbConnectionFactory.execute(sesja, updateById(), parametry, "", closeAfter);
                }

            }
            // Only the SYNCHRONIZATION branch replaces the id; the other non-null-id paths return
            // the incoming record.
            return dataMap;

        } catch (RecordException e) {
            // Both exception types are rethrown as DbException with the same prefix and the cause
            // attached.
            throw new DbException("Błąd w funkcji TDbLibUnitName.UnitNameWrite " + e.getMessage(), e);
        } catch (DbException e) {
            throw new DbException("Błąd w funkcji TDbLibUnitName.UnitNameWrite " + e.getMessage(), e);
        }
    }

    /**
     * Returns rows whose LastUpdate is on or after the period, oldest first; with cache set, only
     * active rows are returned. closeAfter true is passed to the query.
     */
    public static RecordCursor readSinceLastUpdate(DbConnection3 sesja, IdentifierFactory konfig,
            boolean cache, DatePeriod wybranyOkres)
            throws DbException {
        try {
            UnitNameMapper mapOprisDlaJednMiary
                    = new UnitNameMapper(konfig);
            return DbConnectionFactory.query(sesja,
                    selectSinceLastUpdate(cache), buildSinceLastUpdateParams(wybranyOkres),
                    mapOprisDlaJednMiary, true);
        } catch (DbException e) {
            throw new DbException(e.getMessage(), e);
        }
    }

    private static String selectSinceLastUpdate(boolean cache) {

        String zapytanie = selectColumns()
                + " WHERE UnitName.LASTUPDATE>=?";
        if (cache) {
            zapytanie = zapytanie + " AND UnitName.IsActive=1";
        }
        zapytanie = zapytanie + " ORDER BY UnitName.LASTUPDATE";
        return zapytanie;
    }

    /**
     * One value for the single >=? placeholder.
     */
    private static ArrayList<QueryParam2> buildSinceLastUpdateParams(DatePeriod wybranyOkres) {
        ArrayList<QueryParam2> parametry = new ArrayList<>();
        parametry.add(DbConnectionFactory.param(1, wybranyOkres));
        return parametry;
    }

    private static String countSinceLastUpdateSql() {
        return "Select Count(*) as Ile From UnitName Where LastUpdate>=?";
    }

    /**
     * Inactive rows are counted too, so soft deletes made through deactivateById are included. The
     * Ile column is mapped to "Count" and read back under that name.
     */
    public static int countSinceLastUpdate(DbConnection3 sesja,
            DatePeriod wybranyOkres)
            throws DbException {
        String sessionInfo = sesja.getDescription();
        try {
            return DbConnectionFactory.querySingle(sesja,
                    countSinceLastUpdateSql(),
                    DbConnectionFactory.dateParams(wybranyOkres),
                    DbConnectionFactory.columnMapping("Count", "Ile"),
                    "",
                    true).getInteger("Count");

        } catch (DbException | RecordException e) {
            // Either exception type becomes a DbException that carries the session description.
            throw new DbException(
                    "[TDbLibUnitName:unitNameCountSinceLastUpdate]" + sessionInfo
                    + "Wystąpił błąd przy odczycie ilości jednostek miary w bazie");
        }
    }

    /**
     * Changes only the active row(s) with this ExternalId; parameter 4 is the external id, which
     * matches the fourth value writeFromExternal binds.
     */
    private static String updateByExternalId() {
        return "UPDATE UnitName SET  IsActive=?,Name=? , Precission=? "
                + ",LastUpdate=getdate() "
                + " WHERE ExternalId=? and IsActive=1";
    }

    /**
     * Parameter 1 is the ExternalId to store, and parameter 2 is the name. Only rows with IsActive
     * = 0 are changed.
     */
    private static String reactivateByName() {
        return "UPDATE UnitName SET  IsActive=1,ExternalId=?"
                + ",LastUpdate=getdate()"
                + " WHERE Name=? AND IsActive=0";
    }

    private static String insertWithExternalId() {
        // Same statement text as insertWithGetDates, with ExternalId taken from parameter 4.
        return "INSERT INTO UnitName(IsActive,Name,Precission,ExternalId,Creation,LastUpdate) VALUES(?,?,?,?,getdate(),getdate())";
    }

    private static String selectActiveByExternalId() {
        // Selects a constant, so a non-null result simply means such a row exists.
        return "Select 1 from UnitName WHERE ExternalId=? and IsActive=1";
    }

    private static String selectByName() {
        // Unlike findIdByName, this matches exact names, whether the row is active or not.
        return "Select 1 from UnitName WHERE Name=? ";
    }

    private static String deactivateByExternalId() {
        // Unlike deactivateById, this leaves LastUpdate unchanged, so the date-based reads do not
        // pick up the change.
        return "UPDATE UnitName SET IsActive=0 WHERE ExternalId=?";
    }

    /**
     * Applies an incoming unit. A record flagged as deleted deactivates the row by external id.
     * Without an external id, the unit is matched by name: a miss inserts it, and a hit updates
     * that row by id. With an external id, an active name match that has no active external-id row
     * is updated by id. Otherwise an existing external-id row is updated, an exact-name row is
     * reactivated, or a new row is inserted.
     */
    public static void writeFromExternal(DataRecord dataMap, DbConnection3 sesja,
            IdentifierFactory konfig, String komunikat, boolean closeAfter)
            throws DbException {
        ArrayList<QueryParam2> parametry = new ArrayList<>();

        try {
            int id_ret = -1;

            // The external id is read from the UnitNameExtId field, not from ExternalId.
            String externalId = dataMap.getString("UnitNameExtId");
            if (dataMap.getBoolean("ISDELETED") == false) {
                if (externalId == null || externalId.equals("")) {
                    // without an external id the unit is matched by its name
                    ProductRef2 unmId = findIdByName(dataMap.getString("Name"), sesja, konfig, false);
                    if (unmId == null) {
                        try {
                            // A new unit is always active, with an empty ExternalId.
                            parametry.add(DbConnectionFactory.param(1, 1));
                            parametry.add(DbConnectionFactory.param(2, dataMap.getString("Name")));
                            parametry.add(DbConnectionFactory.param(3, dataMap.getInteger("Precission")));
                            parametry.add(DbConnectionFactory.param(4, ""));
                            try {
                                id_ret = DbConnectionFactory.execute(sesja,
                                        insertWithGetDates(), parametry, komunikat, closeAfter);
                                DataMap tmp = new DataMap();
                                tmp.put("UnitNameId", getContext().createIntIdentifier(id_ret));
                                RecordUtils.merge(dataMap, tmp);
                            } catch (DbException e) {
                                throw new DbException("Błąd w funkcji TDbLibUnitName.UnitNameWrite błąd przy zapisie nowej jednostki " + e.getMessage(), e);
                            }
                        } catch (RecordException e) {
                            throw new DbException("Błąd w funkcji TDbLibUnitName.UnitNameWrite błąd przy zapisie nowej jednostki " + e.getMessage(), e);
                        }
                        return;
                    } else {

                        try {
                            boolean isActive = true;
                            // When the record says IsDeleted, nothing is written, and the method
                            // reaches its end without a statement.
                            if (dataMap.hasField("IsDeleted")) {
                                isActive = (dataMap.getBoolean("IsDeleted") ? false : true);
                            }

                            if (isActive) {

                                parametry.add(DbConnectionFactory.param(1, isActive ? 1 : 0));
                                parametry.add(DbConnectionFactory.param(2, dataMap.getString("Name")));
                                parametry.add(DbConnectionFactory.param(3, dataMap.getInteger("Precission")));
                                // updateById also sets ExternalId, so the matched row's external
                                // id is overwritten with "".
                                parametry.add(DbConnectionFactory.param(4, ""));

                                parametry.add(DbConnectionFactory.param(5, konfig.getIntValue(unmId)));
                                DbConnectionFactory.execute(sesja, updateById(), parametry, "", closeAfter);
                            }
                        } catch (DbException e) {
                            throw new DbException("Update jednoski miary bez zewnętrznego identyfikatora", e);
                        }

                    }
                } else {
                    boolean exists = false;

                    try {
                        ProductRef2 unmId = findIdByName(dataMap.getString("Name"), sesja, konfig, false);

                        ArrayList<QueryParam2> params = new ArrayList<>();
                        params.add(DbConnectionFactory.param(1, externalId));

                        // closeAfter false keeps the session open for the statements that may
                        // follow.
                        exists = DbConnectionFactory.querySingle(sesja, selectActiveByExternalId(),
                                params, DbConnectionFactory.defaultMapper(), false) != null;
                        // a unit with the same name but no active external id is taken over by id
                        if (exists == false && unmId != null) {
                            boolean isActive = true;
                            if (dataMap.hasField("IsDeleted")) {
                                isActive = (dataMap.getBoolean("IsDeleted") ? false : true);
                            }

                            if (isActive) {

                                parametry.add(DbConnectionFactory.param(1, isActive ? 1 : 0));
                                parametry.add(DbConnectionFactory.param(2, dataMap.getString("Name")));
                                parametry.add(DbConnectionFactory.param(3, dataMap.getInteger("Precission")));
                                parametry.add(DbConnectionFactory.param(4, externalId));

                                // The row found by name takes the incoming external id, and
                                // LastUpdate is set by the server.
                                parametry.add(DbConnectionFactory.param(5, konfig.getIntValue(unmId)));

                                DbConnectionFactory.execute(sesja, updateById(), parametry, "", closeAfter);
                                return;
                            }
                        }
                    } catch (DbException e) {
                        throw new DbException("Update jednoski miary", e);
                    }

                    boolean isActive = true;
                    if (dataMap.hasField("IsDeleted")) {
                        isActive = (dataMap.getBoolean("IsDeleted") ? false : true);
                    }

                    // These four values fit both insertWithExternalId and updateByExternalId,
                    // which are chosen below.
                    parametry.add(DbConnectionFactory.param(1, isActive ? 1 : 0));
                    parametry.add(DbConnectionFactory.param(2, dataMap.getString("Name")));
                    parametry.add(DbConnectionFactory.param(3, dataMap.getInteger("Precission")));
                    parametry.add(DbConnectionFactory.param(4, externalId));

                    if (exists == false) {
                        ArrayList<QueryParam2> params = new ArrayList<>();
                        params.add(DbConnectionFactory.param(1, dataMap.getString("Name")));
                        exists = DbConnectionFactory.querySingle(sesja, selectByName(),
                                params, DbConnectionFactory.defaultMapper(), false) != null;

                        // reactivateByName touches only inactive rows, so if the matching row is
                        // active, nothing changes, yet the method still returns here.
                        if (exists) {
                            params = new ArrayList<>();
                            params.add(DbConnectionFactory.param(1, externalId));
                            params.add(DbConnectionFactory.param(2, dataMap.getString("Name")));
                            DbConnectionFactory.execute(sesja,
                                    reactivateByName(),
                                    params,
                                    "",
                                    closeAfter);
                            return;
                        }

                        // No row has this external id or name, so a new row is inserted, active
                        // unless IsDeleted says otherwise.
                        try {
                            DbConnectionFactory.execute(sesja,
                                    insertWithExternalId(), parametry, "", closeAfter);
                        } catch (DbException e) {
                            throw new DbException("Błąd w funkcji TDbLibUnitName.UnitNameWrite błąd przy zapisie nowej jednostki " + e.getMessage(), e);
                        }
                        return;

                    } else {

                        try {
                            // Reached when an active row already holds the external id; that row
                            // takes the new name, precision and active flag.
                            DbConnectionFactory.execute(sesja,
                                    updateByExternalId(), parametry, "", closeAfter);
                        } catch (DbException e) {
                            throw new DbException("Błąd w funkcji TDbLibUnitName.UnitNameWrite błąd przy modyfikacji jednostki " + e.getMessage(), e);
                        }
                        return;
                    }
                }
            } else {
                ArrayList<QueryParam2> params = new ArrayList<>();
                params.add(DbConnectionFactory.param(1, externalId));
                // A deleted record only deactivates; its other fields are not written.
                DbConnectionFactory.execute(sesja, deactivateByExternalId(), params, "", closeAfter);
            }

        } catch (RecordException e) {
            throw new DbException("Błąd w funkcji TDbLibUnitName.UnitNameWrite " + e.getMessage(), e);
        }

    }

    /**
     * Soft delete by external id, leaving LastUpdate as it was. The failure message includes the
     * external id.
     */
    public static void deleteByExternalId(String externalId,
            DbConnection3 sesja, boolean closeAfter)
            throws DbException {
        ArrayList<QueryParam2> parametry = new ArrayList<>();
        parametry.add(DbConnectionFactory.param(1, externalId));
        try {
            DbConnectionFactory.execute(sesja, deactivateByExternalId(), parametry, "", closeAfter);
        } catch (DbException e) {
            throw new DbException("DataExchange - usuwanie jednostki miary o extid: "
                    + externalId + "  " + e.getMessage(), e);
        }
    }

    /**
     * Scans every active unit with a case-insensitive name comparison and returns the first id not
     * flagged IsDeleted, or null if there is none. A null name, or a stored null name, makes
     * compareToIgnoreCase throw.
     */
    public static ProductRef2 findIdByName(String name, DbConnection3 sesja,
            IdentifierFactory konfig, boolean closeAfter) throws DbException {
        RecordCursor unitItems = null;
        ProductRef2 ret = null;
        DataRecord itemFromCursor;
        try {

            // closeAfter false leaves the session usable for writeFromExternal, which keeps
            // working on it after this call.
            unitItems = readAll(sesja, konfig, false);
            while (unitItems.next()) {
                itemFromCursor = unitItems.getRecord();
                if (name.compareToIgnoreCase(itemFromCursor.getString("name")) == 0) {
                    if (!itemFromCursor.getBoolean("IsDeleted")) {
                        ret = itemFromCursor.getId("UnitNameId");
                        break;
                    }
                }
            }
            // Reached after the loop, whether it ended or broke early; an exception skips this
            // close.
            unitItems.close();
        } catch (DbException e) {
            throw new DbException("DataExchange odczyt wszystkich jednostek miar" , e);
        } catch (RecordException e) {
            throw new DbException("DataExchange odczyt wszystkich jednostek miar" , e);
        } finally {
            if (closeAfter) {
                sesja.close();
            }
        }
        return ret;
    }

    // The names PosPremiumController calls these members by (its catch clauses expect ConnectionException).
    public static DataRecord delete(ProductRef2 id, DbConnection3 sesja, boolean closeAfter)
            throws DbException, ConnectionException {
        return deleteById(id, sesja, closeAfter);
    }

    public static DataRecord read(ProductRef2 id, DbConnection3 sesja, IdentifierFactory konfig, boolean closeAfter)
            throws DbException {
        return readById(id, sesja, konfig, closeAfter);
    }

    public static RecordCursor readChanges(DbConnection3 sesja, IdentifierFactory konfig, boolean cache,
            DatePeriod wybranyOkres) throws DbException {
        return readSinceLastUpdate(sesja, konfig, cache, wybranyOkres);
    }

    /**
     * Passes every argument to write unchanged.
     */
    public static DataRecord save(DataRecord dataMap, DbConnection3 sesja, String komunikat, CurrencyWriteMode mode,
            boolean identityInsert, boolean closeAfter) throws DbException, ConnectionException {
        return write(dataMap, sesja, komunikat, mode, identityInsert, closeAfter);
    }
}
