/*
 * Reads and writes cashier operators and their operator profiles, as static helpers over the
 * DbConnectionFactory and NamedQueryParams query layer. Reads build SQL from small query builders,
 * bind positional or named parameters, and map rows through OperatorRecordMapper or
 * OperatorProfileMapper into DataRecords or RecordCursors. writeOperator and writeProfile are the
 * write paths: each resolves whether a row already exists (by id, external id, login or type),
 * then updates or inserts it and stores related configuration entries. Transactions are opened and
 * ended here through beginTransaction, commitTransaction and rollbackTransaction, while the
 * boolean consistent, lock and unlock flags decide whether the connection is released when a call
 * finishes.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;

import pl.com.galnolix.pos72db.CurrencyWriteMode;
import pl.com.galnolix.pos72db.LastUpdateMapper2;
import pl.com.galnolix.pos72db.OperatorDao;
import pl.com.galnolix.pos72db.OperatorProfileMapper;
import unnamed.DateUtils;
import unnamed.ConfigException;
import unnamed.DatabaseException;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.ConnectionException;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.ProcessException2;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.RecordUtils;
import unnamed.SqlType;

public class PosPremiumOperatorDb extends OperatorDao {

    /**
     * The left outer join keeps operators whose ProfileId matches no profile, returning them with
     * null TYPE and profile columns; the other operator read queries append their WHERE and ORDER
     * BY clauses to this base.
     */
    private static String operatorSelectSql = "Select O.*, Op.TYPE, Op.ProfileId From Operator O Left Outer Join OperatorProfile OP On O.ProfileId=OP.ProfileId";

    /**
     * Counts operators changed at or after the bound moment; countOperatorsSince reads the Ile
     * column under the name Count.
     */
    private static String selectLastUpdateSql() {
        return "Select Count(*) as Ile From Operator Where LastUpdate>=?";
    }

    /**
     * Counts profiles changed at or after the bound moment; only countProfilesSince uses it.
     */
    private static String insertOperatorConfigSql() {
        return "Select Count(*) as Ile From OperatorProfile Where LastUpdate>=?";
    }

    /**
     * With active true this yields the base select plus " WHERE O.IsActive=1 ORDER BY
     * O.LASTUPDATE"; with false the whole table is listed, oldest change first.
     */
    private static String updateOperatorSql(boolean active) {
        String sql = operatorSelectSql;
        if (active) {
            sql = sql + " WHERE O.IsActive=1";
        }
        return sql + " ORDER BY O.LASTUPDATE";
    }

    private static String selectProfileConfigSql() {
        return "SELECT * FROM OperatorProfile ORDER BY Type";
    }

    /**
     * Uses a strict greater-than on a named parameter, whereas the operator and count queries use
     * >= with a positional one.
     */
    private static String insertProfileConfigSql() {
        return "SELECT * FROM OperatorProfile WHERE LastUpdate>:LastUpdate ORDER BY LastUpdate";
    }

    /**
     * For example, active true gives "... WHERE O.LASTUPDATE>=? AND O.IsActive=1 ORDER BY
     * O.LASTUPDATE", so the single parameter from lastUpdateParams fills the one placeholder.
     */
    private static String operatorSinceUpdateQuery(boolean active) {
        String sql = operatorSelectSql + " WHERE O.LASTUPDATE>=?";
        if (active) {
            sql = sql + " AND O.IsActive=1";
        }
        return sql + " ORDER BY O.LASTUPDATE";
    }

    /**
     * Binds the period as positional parameter 1, matching the single ? in
     * operatorSinceUpdateQuery.
     */
    private static ArrayList<QueryParam2> lastUpdateParams(DatePeriod period) {
        ArrayList<QueryParam2> result = new ArrayList<>();
        result.add(DbConnectionFactory.param(1, period));
        return result;
    }

    /**
     * Selects one operator by OperatorId together with its profile columns; readOperatorById
     * relies on it.
     */
    private static String deleteProfileConfigSql() {
        return operatorSelectSql + " WHERE O.OperatorId=?";
    }

    private static String profileLastUpdateByIdQuery() {
        return "Select LastUpdate from OperatorProfile Where ProfileId=?";
    }

    /**
     * Used by writeProfile to find an existing profile for an incoming external id before falling
     * back to a lookup by type.
     */
    private static String profileIdByExternalIdQuery() {
        return "Select ProfileId from OperatorProfile where ExternalId = ?";
    }

    private static String profileIdByTypeQuery() {
        return "Select ProfileId from OperatorProfile where Type = ?";
    }

    /**
     * The update form leaves ExternalId unchanged, while the insert form sets it and stamps both
     * Creation and LastUpdate with the server time.
     */
    private static String profileWriteQuery(boolean update) {
        if (update) {
            return "UPDATE OperatorProfile SET Name=:name, Type=:type, LastUpdate = getDate() WHERE ProfileId=:profileId";
        } else {
            return "INSERT INTO OperatorProfile(Type,Name,ExternalId,Creation,LastUpdate) VALUES (:type,:name,:externalId,getdate(),getdate())";
        }
    }

    /**
     * Unlike the update form of profileWriteQuery, this also overwrites ExternalId; writeProfile
     * uses it when a profile is matched by type.
     */
    private static String profileUpdateQuery() {
        return "UPDATE OperatorProfile SET Name=:name, Type=:type, ExternalId=:externalId, LastUpdate = getDate() WHERE ProfileId=:profileId";
    }

    /**
     * Deactivation is a soft delete: the row stays and only IsActive and LastUpdate change, so
     * readers filtering on IsActive stop seeing it.
     */
    private static String deactivateOperatorQuery() {
        return "Update Operator Set IsActive=0" + " , LastUpdate = getDate() Where OperatorId=?";
    }

    /**
     * Passed as the second OperatorRecordMapper argument in the id and list reads;
     * readOperatorByExternalId passes true instead.
     */
    private static boolean isDisabled() {
        return false;
    }

    private static String readErrorMessage() {
        return new String("Błąd odczytu operatora");
    }

    /**
     * Deactivates the operator and reads it back inside one transaction, so the returned record
     * already carries IsActive=0 and the new LastUpdate; on failure it rolls back and rethrows
     * under the matching checked type.
     */
    public static DataRecord deactivateAndReadOperator(DbConnection3 connection, ProductRef2 ref) throws DatabaseException, ConfigException {
        try {
            beginTransaction(connection);
            DbConnectionFactory.execute(connection, deactivateOperatorQuery(), DbConnectionFactory.idParams(ref, PremiumRegistry.getDialect()), "", false);
            // The read passes consistent=false so the connection stays open until the commit
            // below.
            DataRecord result = readOperatorById(connection, ref, false);
            commitTransaction(connection);
            return result;
        } catch (ConnectionException e) {
            rollbackTransaction(connection);
            throw new ConfigException(e.getMessage(), e);
        } catch (DbException e) {
            rollbackTransaction(connection);
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            // The connection is released on every outcome, so callers must not reuse it after this
            // call.
            connection.release();
        }
    }

    public static DataRecord readOperator(DbConnection3 connection, ProductRef2 ref, boolean consistent) throws DatabaseException {
        return readOperatorById(connection, ref, consistent);
    }

    /**
     * querySingle receives readErrorMessage() as its message, and its DbException is rewrapped as
     * DatabaseException keeping the cause.
     */
    private static DataRecord readOperatorById(DbConnection3 connection, ProductRef2 ref, boolean consistent) throws DatabaseException {
        try {
            return DbConnectionFactory.querySingle(connection, deleteProfileConfigSql(),
                    DbConnectionFactory.idParams(ref, PremiumRegistry.getDialect()), new OperatorRecordMapper(getContext(),
                            isDisabled(), connection), readErrorMessage(), consistent);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Returns a cursor over all operators, or only active ones, ordered by LastUpdate; the
     * consistent flag goes straight to the query layer.
     */
    static RecordCursor readOperatorsList(DbConnection3 connection, boolean activeOnly, boolean consistent) throws DatabaseException {
        try {
            return DbConnectionFactory.query(connection, updateOperatorSql(activeOnly), DbConnectionFactory.newParams(),
                    new OperatorRecordMapper(getContext(), isDisabled(), connection), consistent);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Always passes consistent=true to the query layer, unlike readOperatorsList, which lets the
     * caller choose.
     */
    static RecordCursor readOperatorsSince(DbConnection3 connection, boolean activeOnly, DatePeriod lastUpdate)
            throws DatabaseException {
        try {
            return DbConnectionFactory.query(connection, operatorSinceUpdateQuery(activeOnly),
                    lastUpdateParams(lastUpdate), new OperatorRecordMapper(getContext(), isDisabled(), connection), true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Builds the display name from the Name and FamilyName fields joined by one space; read errors
     * from readOperatorById propagate unchanged, and only field access errors use the prepared log
     * message.
     */
    public static String readOperatorName(DbConnection3 connection, ProductRef2 operatorId, boolean consistent) throws DatabaseException {
        String logmsg = "[PosPremium:TDbLibOperator:operatorReadNameById] " + connection.getDescription();
        logmsg += "Wystąpił błąd podczas odczytu nazwy operatora ";

        DataRecord record = readOperatorById(connection, operatorId, consistent);
        try {
            return record.getString("Name") + " " + record.getString("FamilyName");
        } catch (RecordException e) {
            throw new DatabaseException(logmsg, e);
        }
    }

    /**
     * Maps the Ile column to Count and reads it as an integer; both failure kinds produce the same
     * message, and the original cause is not attached.
     */
    static int countOperatorsSince(DbConnection3 connection, DatePeriod lastUpdate) throws DatabaseException {
        String logmsg = "[TDbLibOperator:operatorCountSinceLastUpdate]";
        logmsg += connection.getDescription();

        try {
            return DbConnectionFactory.querySingle(connection, selectLastUpdateSql(), DbConnectionFactory.dateParams(lastUpdate),
                    DbConnectionFactory.columnMapping("Count", "Ile"), "", true).getInteger("Count");
        } catch (RecordException e) {
            throw new DatabaseException(logmsg + "Wystąpił błąd przy odczycie ilości operatorów w bazie");
        } catch (DbException e) {
            throw new DatabaseException(logmsg + "Wystąpił błąd przy odczycie ilości operatorów w bazie");
        }
    }

    /**
     * MAX picks the highest OperatorId when several rows share an ExternalId, which writeOperator
     * then treats as the operator to update.
     */
    private static String maxOperatorIdByExternalIdQuery() {
        return "Select MAX(OperatorId) as OperatorId FROM Operator Where ExternalId=?";
    }

    /**
     * Twelve positional values are bound, then ExternalId as the thirteenth; Password is always an
     * empty string and IsOffLine 0 for new rows.
     */
    private static String insertOperatorQuery() {
        return "Insert Into Operator("
                + "LoginName,FirstName,FamilyName,Description,Number,IdCardCode"
                + ",CashLimit,PrepaidUserNew, PrepaidPasswordNew, IsActive,IsCarDriver"
                + ",ProfileId,Creation,LastUpdate,Password,IsOffLine,ExternalId)Values(?,?,?,?,?,?,?,?,?,?,?,?"
                + ",getdate(),getdate(),'',0,?)";
    }

    /**
     * With disableOperator true the statement takes 13 parameters (ProfileId at 12, OperatorId at
     * 13); with false it takes 12, with OperatorId at 12, which is how writeOperator numbers them.
     */
    private static String updateOperatorQuery(boolean disableOperator) {
        return "Update Operator set LoginName=?,FirstName=?,FamilyName=?,Description=?,Number=?,IdCardCode=?"
                + ",CashLimit=?,PrepaidUserNew=?, PrepaidPasswordNew=?, IsActive=?, IsCarDriver=?"
                + ((disableOperator) ? ",ProfileId=?" : "")
                + ", LastUpdate=getdate()"
                + " Where OperatorId=?";
    }

    /**
     * Fills positions 1 to 9 shared by the insert and update statements, in column order LoginName
     * (from Identifier) through PrepaidPasswordNew; the caller appends IsActive, IsCarDriver and
     * the id parameters.
     */
    private static ArrayList<QueryParam2> buildRoleParams(DataRecord entity) throws RecordException {
        ArrayList<QueryParam2> result = new ArrayList<QueryParam2>();
        try {
            result.add(DbConnectionFactory.param(1, entity.getString("Identifier")));
            result.add(DbConnectionFactory.param(2, entity.getString("Name")));
            result.add(DbConnectionFactory.param(3, entity.getString("FamilyName")));
            result.add(DbConnectionFactory.param(4, entity.getString("Description")));
            result.add(DbConnectionFactory.param(5, entity.getInt("CashierNumber")));
            result.add(DbConnectionFactory.param(6, entity.getString("IdCardCode")));
            result.add(DbConnectionFactory.param(7, entity.getDecimal("CashLimit")));
            // a missing or null prepaid value is written as an empty string parameter
            if (entity.hasField("PrepaidUserNew") && entity.getValue("PrepaidUserNew") != null) {
                result.add(DbConnectionFactory.param(8, entity.getString("PrepaidUserNew")));
            } else {
                result.add(DbConnectionFactory.param(8, SqlType.STRING));
            }
            if (entity.hasField("PrepaidPasswordNew") && entity.getValue("PrepaidPasswordNew") != null) {
                result.add(DbConnectionFactory.param(9, entity.getString("PrepaidPasswordNew")));
            } else {
                result.add(DbConnectionFactory.param(9, SqlType.STRING));
            }
        } catch (RecordException e) {
            throw e;
        }
        return result;
    }

    private static String deactivateByExternalIdQuery() {
        return "UPDATE Operator SET  IsActive=0, LastUpdate = GETDATE() WHERE ExternalId=?";
    }

    /**
     * Soft-deletes by setting IsActive=0 on every row with this ExternalId; the connection is not
     * released here whatever consistent is.
     */
    static void deleteOperatorByExternalId(String externalId, DbConnection3 connection, boolean consistent)
            throws ProcessException2 {
        ArrayList<QueryParam2> params = new ArrayList<>();
        params.add(DbConnectionFactory.param(1, externalId));
        try {
            DbConnectionFactory.execute(connection, deactivateByExternalIdQuery(), params, "", consistent);
        } catch (DbException e) {
            throw new ProcessException2("DataExchange - błąd przy kasowaniu operatora o extid :  " + externalId + "  " + e.getMessage(), e);
        }
    }

    /**
     * Synchronises one incoming operator: resolves its profile by role, finds an existing row by
     * external id or by login, then updates or inserts it and stores password, GUID and language
     * settings, all in one transaction.
     */
    static void writeOperator(DataRecord pcOperator, DbConnection3 connection, String srcDatabase, boolean consistent)
            throws ProcessException2 {
        ProductRef2 profileId;
        int operatorId = 0;

        try {
            beginTransaction(connection);
            PremiumRegistry.getDialect().refresh();
            DataMap defaultValues = new DataMap();
            // Merging with an empty map adds no defaults; the merged record replaces the argument
            // for the rest of the method.
            pcOperator = RecordUtils.merge(pcOperator, defaultValues);

            ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
            // The role number is the only parameter for both the profile lookup and the profile
            // insert below.
            params.add(DbConnectionFactory.param(1, pcOperator.getInt("Role")));

            DataRecord profile;
            try {
                profile = DbConnectionFactory.querySingle(connection, selectProfileIdSql(), params,
                        new OperatorProfileMapper(PremiumRegistry.getDialect()), "", false);
                profileId = profile.getRef("ProfileId");
            } catch (DbException e) {
                // no profile for this role yet, create it
                int i = DbConnectionFactory.execute(connection, insertProfileSql(), params, srcDatabase, false);
                profileId = PremiumRegistry.getDialect().createIntIdentifier(i);
            } catch (RecordException re) {
                throw new DbException("[PcPosPremium:TDbOperator:operatorWrite]" + connection.getDescription()
                        + " Wystąpił błąd przy pobieraniu Id profilu", re);
            }

            String externalId = pcOperator.getString("OperatorExtId");
            boolean exists = false;
            params = new ArrayList<>();
            params.add(DbConnectionFactory.param(1, externalId));
            String operatorIdField = "OperatorId";
            try {
                // A DbException here is read as no row for this external id; otherwise an id above
                // 0 marks the operator as existing.
                operatorId = RecordUtils.toInt(DbConnectionFactory.querySingle(connection, maxOperatorIdByExternalIdQuery(),
                        params, DbConnectionFactory.columnMapping(operatorIdField, operatorIdField), "", false).getValue(operatorIdField));
                exists = operatorId > 0;
            } catch (DbException e) {
                exists = false;
            }

            // Fallback for operators created before an external id was assigned: an active row
            // with the same login and an empty or null ExternalId is adopted and stamped with the
            // incoming ExternalId.
            if (!exists) {
                String login = pcOperator.getString("Identifier");
                Integer existingOperatorId = findOperatorIdByLogin(login, connection);
                if (existingOperatorId != null && existingOperatorId > 0) {
                    exists = true;
                    operatorId = existingOperatorId;
                    params = new ArrayList<>();
                    params.add(DbConnectionFactory.param(1, externalId));
                    params.add(DbConnectionFactory.param(2, operatorId));

                    String updateQuery = "UPDATE Operator SET ExternalId=? WHERE OperatorId=?";
                    DbConnectionFactory.execute(connection, updateQuery, params, "", false);
                }
            }

            // Defaults to true, so the profile column is rewritten unless the record explicitly
            // asks otherwise.
            boolean updateOperatorProfile = true;
            if (pcOperator.hasField("updateOperatorProfile")) {
                updateOperatorProfile = pcOperator.getBoolean("updateOperatorProfile");
            }

            // A missing or null isActive counts as active, and a missing or null IsCarDriver
            // counts as not a driver.
            int isActive = 1;
            if (pcOperator.hasField("isActive") && pcOperator.getValue("isActive") != null) {
                isActive = pcOperator.getBoolean("isActive") ? 1 : 0;
            }
            int isCarDriver = 0;
            if (pcOperator.hasField("IsCarDriver") && pcOperator.getValue("IsCarDriver") != null) {
                isCarDriver = pcOperator.getBoolean("IsCarDriver") ? 1 : 0;
            }

            params = new ArrayList<>();
            params = buildRoleParams(pcOperator);
            params.add(DbConnectionFactory.param(10, isActive));
            params.add(DbConnectionFactory.param(11, isCarDriver));

            // Parameter numbering follows the chosen statement: for example, an existing operator
            // without a profile update gets OperatorId at 12; with the update, ProfileId at 12 and
            // OperatorId at 13; a new operator gets ProfileId at 12 and ExternalId at 13.
            if (exists && updateOperatorProfile == false) {
                params.add(DbConnectionFactory.param(12, operatorId));
            } else {
                params.add(DbConnectionFactory.param(12, PremiumRegistry.getDialect().toId(profileId)));
                if (exists) {
                    params.add(DbConnectionFactory.param(13, operatorId));
                } else {
                    params.add(DbConnectionFactory.param(13, externalId));
                }
            }

            if (exists) {
                DbConnectionFactory.execute(connection, updateOperatorQuery(updateOperatorProfile), params, "", false);
            } else if (isActive == 1) {
                operatorId = DbConnectionFactory.execute(connection, insertOperatorQuery(), params, srcDatabase, false);
            }
            // The password is written by ExternalId rather than OperatorId, so it reaches every
            // row carrying that external id.
            if (pcOperator.hasField("password")) {
                ArrayList<QueryParam2> passwParams = new ArrayList<QueryParam2>();
                passwParams.add(DbConnectionFactory.param(1, pcOperator.getString("password")));
                passwParams.add(DbConnectionFactory.param(2, externalId));
                String query2 = "Update Operator set password=? Where ExternalId=?";
                DbConnectionFactory.execute(connection, query2, passwParams, "", false);
            }
            if (pcOperator.hasField("guid")) {
                if (operatorId > 0) {
                    String section = "extension";
                    String key = "GUID";
                    String value = pcOperator.getString("guid");
                    String storedValue = loadOperatorConfig(connection, operatorId, section, key, false);
                    // The stored value is compared exactly and rewritten only when it differs, so
                    // an unchanged setting does not produce a write.
                    if (storedValue.compareTo(value) != 0) {
                        saveOperatorConfig(connection, operatorId, section, key, value);
                    }
                }
            }
            if (pcOperator.hasField("Language")) {
                if (operatorId > 0) {
                    String value = pcOperator.getString("Language");
                    // Any value other than pl or en, ignoring case, becomes PL; for example "de"
                    // is stored as "PL". The comparison uses the value before upper-casing, so
                    // "en" against a stored "EN" still triggers a save of "EN".
                    if (!value.equalsIgnoreCase("pl") && !value.equalsIgnoreCase("en")) {
                        value = "PL";
                    }
                    String section = "UserInterface";
                    String key = "Language";
                    String storedValue = loadOperatorConfig(connection, operatorId, section, key, false);
                    if (storedValue.compareTo(value) != 0) {
                        saveOperatorConfig(connection, operatorId, section, key, value.toUpperCase());
                    }
                }
            }
            commitTransaction(connection);
        } catch (ConnectionException e) {
            throw new ProcessException2("[PcPosPremium:TDbOperator:operatorWrite]"
                    + connection.getDescription() + " Wystąpił błąd przy pobieraniu Id profilu", e);
        } catch (DbException e) {
            rollbackTransaction(connection);
            throw new ProcessException2("[PcPosPremium:TDbOperator:operatorWrite]"
                    + connection.getDescription() + " Wystąpił błąd przy pobieraniu Id profilu", e);
        } catch (RecordException re) {
            rollbackTransaction(connection);
            throw new ProcessException2("[PcPosPremium:TDbOperator:operatorWrite]"
                    + connection.getDescription() + " Wystąpił błąd przy pobieraniu Id profilu", re);
        } finally {
            // The connection is released only when consistent is true; otherwise the caller keeps
            // ownership after commit or rollback.
            if (consistent) {
                connection.release();
            }
        }
    }

    /**
     * Sets the ExternalId of the operator identified by the record's operatorid reference, using
     * named parameters opid and extid, and touches LastUpdate.
     */
    static void updateExternalKey(DataRecord record, DbConnection3 disabled, boolean consistent) throws ProcessException2 {

        try {
            DataRecord operator = record;
            ArrayList params = NamedQueryParams.newParams();
            params.add(NamedQueryParams.param("opid", PremiumRegistry.getDialect().getIntValue(operator.getRef("operatorid"))));
            params.add(NamedQueryParams.param("extid", operator.getString("OperatorExtId")));
            String query = "Update Operator set ExternalId = :extid , LastUpdate = GETDATE() WHERE OperatorId = :opid";
            NamedQueryParams.execute(disabled, query, params, "", false);

        } catch (DbException e) {
            throw new ProcessException2("Update klucza zewnętrzego operatora", e);
        } catch (RecordException e) {
            throw new ProcessException2("Update klucza zewnętrzego operatora", e);
        } finally {
            if (consistent) {
                disabled.release();
            }
        }

    }

    private static String readActiveByExternalIdQuery() {
        return operatorSelectSql + " WHERE O.ExternalId=? and IsActive=1 ";
    }

    /**
     * Returns only an active operator with this ExternalId, and appends the external id to the
     * read error message.
     */
    public static DataRecord readOperatorByExternalId(DbConnection3 disabled, String externalId, boolean consistent) throws DatabaseException {
        try {
            return DbConnectionFactory.querySingle(disabled, readActiveByExternalIdQuery(),
                    DbConnectionFactory.stringParams(externalId), new OperatorRecordMapper(PremiumRegistry.getDialect(), true, disabled),
                    readErrorMessage() + externalId, consistent);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Lists every profile ordered by Type, mapped with the given identifier factory.
     */
    public static RecordCursor readAllProfiles(DbConnection3 connection, IdentifierFactory cv, boolean consistent) throws DatabaseException {
        try {
            return DbConnectionFactory.query(connection, selectProfileConfigSql(), DbConnectionFactory.newParams(),
                    new OperatorProfileMapper(cv, connection), consistent);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    public static RecordCursor readProfilesSince(DbConnection3 connection, IdentifierFactory cv, DatePeriod lastUpdate, boolean consistent) throws DatabaseException {
        try {
            ArrayList params = NamedQueryParams.newParams();
            params.add(NamedQueryParams.param("LastUpdate", lastUpdate));
            return NamedQueryParams.query(connection, insertProfileConfigSql(), params, new OperatorProfileMapper(cv, connection), consistent);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Writes one operator profile and returns its reference. lock opens and commits or rolls back
     * a transaction around the work, and unlock releases the connection at the end. NORMAL mode
     * matches by id, external id or type; the other modes sync by explicit ProfileId, optionally
     * keeping newer stored rows.
     */
    public static ProductRef2 writeProfile(DbConnection3 connection, DataRecord record, IdentifierFactory cv, String name, CurrencyWriteMode mode, boolean keepIds, boolean lock, boolean unlock)
            throws DbException, RecordException {
        try {
            if (lock) {
                beginTransaction(connection);
            }

            // -1 stays as the id when no branch resolves a profile; for example, a record with
            // ExternalId and type but no matching profile writes nothing and returns a reference
            // wrapping -1.
            int profileId = -1;
            boolean exists = record.hasField("ProfileId");

            ArrayList params = new ArrayList<>();
            params.add(NamedQueryParams.param("Name", record.getString("Name")));
            params.add(NamedQueryParams.param("Type", record.getInteger("Type")));

            ProductRef2 profileRef = null;

            if (mode == CurrencyWriteMode.NORMAL) {
                boolean step2 = false;
                if (exists) {
                    profileId = cv.toId(record.getRef("ProfileId"));
                    params.add(NamedQueryParams.param("ProfileId", profileId));

                    NamedQueryParams.execute(connection, profileWriteQuery(true), params, "", false);
                    profileRef = record.getRef("ProfileId");
                } else {
                    // An incoming ExternalId is matched first against existing profiles; only if
                    // none matches is the type tried, and only if the record has no type field is
                    // a new profile inserted.
                    if (record.hasField("ExternalId")) {
                        String externalId = record.getString("ExternalId");

                        DataRecord currentDr = DbConnectionFactory.querySingle(connection, profileIdByExternalIdQuery(),
                                DbConnectionFactory.stringParams(externalId), (QueryOptions) null, false);
                        if (currentDr != null) {
                            params.add(NamedQueryParams.param("profileId", currentDr.getInteger("ProfileId")));
                            params.add(NamedQueryParams.param("externalId", record.getString("ExternalId")));
                            profileId = currentDr.getInt("ProfileId");

                            NamedQueryParams.execute(connection, profileWriteQuery(true), params, "", false);
                        } else if (record.hasField("type")) {
                            Integer type = record.getInt("type");

                            currentDr = DbConnectionFactory.querySingle(connection, profileIdByTypeQuery(),
                                    DbConnectionFactory.idParams(cv.createIntIdentifier(type.intValue()), cv), (QueryOptions) null, false);
                            if (currentDr != null) {
                                params.add(NamedQueryParams.param("profileId", currentDr.getInteger("ProfileId")));
                                params.add(NamedQueryParams.param("externalId", record.getString("ExternalId")));
                                profileId = currentDr.getInt("ProfileId");

                                NamedQueryParams.execute(connection, profileUpdateQuery(), params, "", false);
                            }
                        } else {
                            params.add(NamedQueryParams.param("externalId", record.getString("ExternalId")));
                            step2 = true;
                        }
                    } else {
                        // Without an ExternalId field, the insert binds ExternalId as a typed
                        // parameter with no value.
                        params.add(NamedQueryParams.param("ExternalId", SqlType.STRING));
                        step2 = true;
                    }

                    if (step2) {
                        // The int returned by the insert is used as the new profile id and is
                        // wrapped into the returned reference.
                        profileId = NamedQueryParams.execute(connection, profileWriteQuery(false), params, name, false);
                    }

                    profileRef = cv.createIntIdentifier(profileId);
                }
            } else {
                boolean modeIsSynchronization = false;
                // In these two modes the stored LastUpdate is read by ProfileId; a successful read
                // means the row exists and is updated, while a DbException leads to the insert
                // path.
                if (mode == CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK || mode == CurrencyWriteMode.REGENERATEDATABASE) {
                    try {
                        profileRef = record.getRef("ProfileId");
                        DataRecord currentDr = DbConnectionFactory.querySingle(connection, profileLastUpdateByIdQuery(),
                                DbConnectionFactory.idParams(profileRef, PremiumRegistry.getDialect()),
                                new LastUpdateMapper2(), "", false);
                        modeIsSynchronization = true;
                        // a newer stored profile is kept unchanged
                        if (mode == CurrencyWriteMode.REGENERATEDATABASE) {
                            DatePeriod oldTS = DateUtils.fromDate(currentDr.getDate("LastUpdate"));
                            DatePeriod newTS = DateUtils.fromDate(record.getDate("LastUpdate"));
                            // In REGENERATEDATABASE a stored profile newer than the incoming one
                            // is left alone: the transaction is committed if this call opened it,
                            // and the existing reference is returned without touching AUTHORITIES.
                            if (oldTS.after(newTS)) {
                                if (lock) {
                                    commitTransaction(connection);
                                }
                                return profileRef;
                            }
                        }
                    } catch (DbException e1) {
                        modeIsSynchronization = false;
                    }
                }

                if (modeIsSynchronization == true) {
                    profileId = cv.toId(record.getRef("ProfileId"));
                    params.add(NamedQueryParams.param("ProfileId", profileId));

                    NamedQueryParams.execute(connection, profileWriteQuery(true), params, "", false);
                    profileRef = record.getRef("ProfileId");

                } else {

                    // Inserts with the caller's ProfileId; with keepIds true, IDENTITY_INSERT is
                    // switched on and off around the INSERT in the same batch so the explicit id
                    // is accepted.
                    profileId = cv.toId(record.getRef("ProfileId"));
                    params.add(NamedQueryParams.param("ProfileId", profileId));

                    String qry = "";
                    if (keepIds) {
                        qry += " SET IDENTITY_INSERT OperatorProfile ON; ";
                    }
                    qry += "  INSERT INTO OperatorProfile(Type,Name,Creation,LastUpdate,ProfileId)" + " VALUES (:type,:name,getdate(),getdate(),:ProfileId)";
                    if (keepIds) {
                        qry += "; SET IDENTITY_INSERT OperatorProfile OFF; ";
                    }

                    NamedQueryParams.execute(connection, qry, params, "", false);
                    profileRef = record.getRef("ProfileId");

                }
            }
            // AUTHORITIES replaces the profile's configuration: existing entries are deleted, then
            // each list item is saved under section authorities with its Name as key and its Type
            // as value.
            if (record.hasField("AUTHORITIES")) {
                deleteProfileConfig(connection, profileId, false);
                RecordList rl = record.getList("AUTHORITIES");
                for (int k = 0; k < rl.size(); ++k) {
                    DataRecord value = (DataRecord) rl.get(k);
                    saveProfileConfig(connection, profileId, "authorities", value.getString("Name"), value.getString("Type"));
                }
            }

            if (lock) {
                commitTransaction(connection);
            }

            return profileRef;
        } catch (ConnectionException e) {
            e.printStackTrace();
            throw new DbException(e.getMessage(), e);
        } catch (RecordException e) {
            e.printStackTrace();
            if (lock) {
                rollbackTransaction(connection);
            }
            throw e;
        } catch (DbException e) {
            e.printStackTrace();
            if (lock) {
                rollbackTransaction(connection);
            }
            throw e;
        } finally {
            if (unlock) {
                connection.release();
            }
        }

    }

    /**
     * Same counting scheme as countOperatorsSince, applied to OperatorProfile rows changed at or
     * after the given moment.
     */
    static int countProfilesSince(DbConnection3 connection, DatePeriod lastUpdate) throws DatabaseException {

        String logmsg = "[TDbLibOperator:operatorProfileCountSinceLastUpdate]";
        logmsg += connection.getDescription();

        try {
            return DbConnectionFactory.querySingle(connection, insertOperatorConfigSql(),
                    DbConnectionFactory.dateParams(lastUpdate), DbConnectionFactory.columnMapping("Count", "Ile"), "", true).getInteger("Count");
        } catch (RecordException e) {
            throw new DatabaseException(logmsg + "Wystąpił błąd przy odczycie ilości profili operatorów w bazie");
        } catch (DbException e) {
            throw new DatabaseException(logmsg + "Wystąpił błąd przy odczycie ilości profili operatorów w bazie");
        }
    }

    /**
     * Finds the newest active operator with this login and no external id, ordered by OperatorId
     * descending; returns null when no row matches.
     */
    private static Integer findOperatorIdByLogin(String login, DbConnection3 connection) throws DbException {
        String selectQuery = "SELECT OperatorId FROM Operator "
                + "WHERE LoginName = :loginName AND IsActive = :isactive AND (Externalid = '' OR Externalid IS NULL)"
                + " ORDER BY OperatorId DESC";
        Integer id = null;

        String idField = "OperatorId";
        ArrayList namelist = NamedQueryParams.singleParams("loginName", login);
        namelist.add(NamedQueryParams.param("isactive", 1));

        RecordCursor cursor = NamedQueryParams.query(connection, selectQuery, namelist,
                NamedQueryParams.columnMapping(idField, idField), false);
        try {
            // The loop stops after the first row, so only the highest matching OperatorId is
            // taken.
            while (cursor.hasNext() && id == null) {
                DataRecord record = cursor.nextRecord();
                id = record.getInt(idField);
            }
            cursor.close();
        } catch (RecordException re) {
            throw new DbException(re.getMessage(), re);
        }
        return id;
    }
}
