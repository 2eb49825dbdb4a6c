/*
 * Writes operators and reads and writes their per-operator and per-profile settings, all through
 * static methods that share two static fields: the identifier factory from setContext and the role
 * table from setProfileTypes, both needed before writing. writeOperator is the main path: it
 * begins a transaction, resolves or creates the operator's profile, inserts or updates the
 * Operator row according to the write mode, stores language and GUID settings, and commits or
 * rolls back. SQL text and positional parameter lists come from paired helpers whose placeholder
 * counts must stay in step. Setting values longer than 255 characters are split into ordered rows
 * and joined again on load.
 */
package pl.com.galnolix.pos72db;

import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.PrivilegeLevel;
import unnamed.QueryOptions;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.RecordUtils;
import unnamed.SqlType;
import unnamed.ValueType;


public class OperatorDao {

    /**
     * Shared by every call and null until setContext runs, so writeOperator fails at its first
     * identifier call without it; OperatorProfileMapper instances receive it through getContext.
     */
    static private IdentifierFactory context = null;

    /**
     * Role table indexed by the profile Type column: a role key's position here is the Type stored
     * in OperatorProfile, and getProfileType maps back; while it is empty every role key resolves
     * to 0.
     */
    static private PrivilegeLevel[] profileTypes = new PrivilegeLevel[0];


    static public IdentifierFactory getContext() {
        return context;
    }

    static public void setContext(IdentifierFactory context) {
        OperatorDao.context = context;
    }

    /**
     * Returns the record as written, with OperatorId merged in after an insert. Connection and
     * database failures roll back and rethrow, a DbException as a new wrapper; autoClose closes
     * the connection on every exit, the early return for a newer stored row included.
     */
    static public DataRecord writeOperator(DbConnection3 conn, DataRecord oper, String sqlText, CurrencyWriteMode currencyWriteMode, boolean identityInsert, boolean autoClose)
            throws DbException, ConnectionException {

        try {
            beginTransaction(conn);

            // Starts as a null identifier so that a missing or null ProfileId field falls through
            // to the lookup by role below.
            ProductRef2 profileId = context.createNullIdentifier();

            if (oper.hasField("ProfileId") && (oper.getRef("ProfileId") != null)) {
                profileId = oper.getRef("ProfileId");
            }

            if (profileId.isNull()) {
                try {
                    // Looks up by Type, the index of the record's RoleKey in profileTypes; the
                    // DbException branch relies on querySingle throwing when no row matches.
                    DataRecord profilerRecord = DbConnectionFactory.querySingle(conn, selectProfileIdSql(),
                        buildRoleParams(oper), new OperatorProfileMapper(getContext()), "", false);
                    profileId = profilerRecord.getRef("ProfileId");
                }
                catch (DbException ex) {
                    // no profile of this type yet - create it
                    int id = DbConnectionFactory.execute(conn, insertProfileSql(), buildRoleParams(oper), sqlText, false);
                    profileId = context.createIntIdentifier(id);
                }
                catch (RecordException ex) {
                    throw new DbException("[PcPosPremium:TDbOperator:operatorWrite]" + conn.getDescription() + " Wystąpił błąd przy pobieraniu Id profilu",
                        ex);
                }
            }

            ProductRef2 operId = oper.getRef("OperatorId");
            // A null OperatorId means a new operator: the insert omits the OperatorId column, sets
            // Creation and LastUpdate with getdate(), and the int returned by execute is taken as
            // the new id.
            if (operId.isNull()) {
                Integer lastIndex = DbConnectionFactory.execute(conn, insertOperatorSql(false, false),
                    buildOperatorParams(oper, context, profileId, false, false), sqlText, false);
                DataMap parameters = new DataMap();
                parameters.put("OperatorId", getContext().createIntIdentifier(lastIndex.intValue()));
                // oper is replaced by the merged record, so the config writes below and the
                // returned record carry the new id.
                oper = RecordUtils.merge(oper, parameters);
                operId = oper.getRef("OperatorId");
            }
            else {

                boolean updateExists = false;

                // Only these two modes look for an existing row; NORMAL updates without looking,
                // and any other mode leaves updateExists false and inserts.
                if ((currencyWriteMode == CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK)
                        || (currencyWriteMode == CurrencyWriteMode.REGENERATEDATABASE)) {
                    try {
                        DataRecord lastUpdateRecord = DbConnectionFactory.querySingle(conn, selectLastUpdateSql(),
                            DbConnectionFactory.idParams(operId, context), new LastUpdateMapper2(), "", false);
                        updateExists = true;
                        if (currencyWriteMode == CurrencyWriteMode.REGENERATEDATABASE) {
                            // Only a stored timestamp strictly later than the incoming one skips
                            // the write; equal timestamps are not after each other, so the write
                            // goes ahead.
                            if (lastUpdateRecord.getDate("LastUpdate").after(oper.getDate("LastUpdate"))) {
                                // the stored operator is newer, leave it as it is
                                // (the transaction begun above ends here too, or the caller's later writes on conn would stay in it)
                                commitTransaction(conn);
                                return oper;
                            }
                        }

                    }
                    catch (DbException ex) {
                        // A failed lookup is taken to mean the row is missing, so the operator is
                        // inserted under its existing id.
                        updateExists = false;
                    }
                }
                // In this mode LastUpdate becomes getdate() and Creation is left alone; an id with
                // no stored row matches no row in the update.
                if (currencyWriteMode == CurrencyWriteMode.NORMAL) {
                    DbConnectionFactory.execute(conn, updateOperatorSql(false), buildOperatorParams(oper, context,
                        profileId, false), "", false);
                }
                else {
                    // REGENERATEDATABASE copies Creation and LastUpdate from the record, while the
                    // other non-NORMAL modes let the database stamp them.
                    boolean isRegenerationBD = false;
                    if (currencyWriteMode == CurrencyWriteMode.REGENERATEDATABASE) {
                        isRegenerationBD = true;
                    }
                    if (updateExists) {
                        DbConnectionFactory.execute(conn, updateOperatorSql(isRegenerationBD), buildOperatorParams(oper, context,
                            profileId, isRegenerationBD), "", false);
                    }
                    else {
                        String sql;
                        // Inserting an explicit value into an identity column needs
                        // IDENTITY_INSERT on; the whole text goes as one batch that switches it
                        // off again.
                        if (identityInsert) {
                            sql = " SET IDENTITY_INSERT operator ON; " + insertOperatorSql(true, isRegenerationBD)
                                    + "; SET IDENTITY_INSERT operator OFF; ";
                        }
                        else {
                            sql = insertOperatorSql(true, isRegenerationBD);
                        }

                        DbConnectionFactory.execute(conn, sql, buildOperatorParams(oper, context, profileId, true,
                            isRegenerationBD), "", false);
                    }
                }
            }

            // saveOperatorConfig lowercases the group, so these land as userinterface and
            // extension, each replacing the previous value inside the same transaction.
            String paramValue;
            if (oper.hasField("OperatorLanguage")) {
                paramValue = oper.getString("OperatorLanguage");
                saveOperatorConfig(conn, context.getIntValue(operId), "UserInterface", "Language", paramValue);
            }

            if (oper.hasField("Guid")) {
                paramValue = oper.getString("Guid");
                saveOperatorConfig(conn, context.getIntValue(operId), "Extension", "GUID", paramValue);
            }

            try {
                // Calls commit directly rather than through commitTransaction so that a commit
                // failure becomes a DbException and reaches the rollback below.
                conn.commit();
            }
            catch (SQLException e) {
                throw new DbException(e.getMessage(), e);
            }
            catch (ConnectionException2 e) {
                throw new ConnectionException(e.getMessage(), e);
            }

            return oper;
        }
        catch (ConnectionException ex) {
            rollbackTransaction(conn);
            throw ex;
        }
        catch (DbException ex) {
            rollbackTransaction(conn);
            ex.printStackTrace();
            throw new DbException(ex.getMessage(), ex);
        }
        catch (RecordException ex) {
            ex.printStackTrace();
            rollbackTransaction(conn);
            throw new DbException("[PcPosPremium:TDbOperator:operatorWrite]" + conn.getDescription() + " Wystąpił błąd przy pobieraniu Id profilu", ex);
        }
        finally {
            if (autoClose) {
                conn.close();
            }

        }
    }



    /**
     * Example: (false, false) gives 19 columns with Creation and LastUpdate set by getdate(),
     * leaving 17 placeholders; (true, true) gives 20 columns and 20 placeholders. The column order
     * must match the parameter positions from buildOperatorParams.
     */
    private static String insertOperatorSql(boolean isWithOperId, boolean isWithLastUpd) {
        String paramString;

        paramString = "Insert Into Operator("
                + "ProfileId,PosId,IsActive,Number,FirstName,FamilyName,Description," + "IdCardCode,Password,LoginName,IsOffline,ExternalId,"
                + "Creation,LastUpdate,PrepaidUser,PrepaidPassword,PrepaidUserNew,PrepaidPasswordNew, IsCarDriver ";

        if (isWithOperId) {
            paramString = paramString + ",OperatorId";
        }

        if (isWithLastUpd) {
            paramString = paramString + ")Values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";
        }
        else {
            paramString = paramString + ")Values(?,?,?,?,?,?,?,?,?,?,?,?,getdate(),getdate(),?,?,?,?,?";
        }

        if (isWithOperId){
            paramString = paramString + ",?";
        }

        paramString = paramString + ")";

        return paramString;
    }


     /**
      * Placeholders: 18 without the timestamps and 20 with them, the last always the OperatorId of
      * the Where clause.
      */
     private static String updateOperatorSql(boolean isWithLastUpd) {

        String returnString;

        returnString = "Update Operator set ProfileId=?, PosId=?,IsActive=?,Number=?,FirstName=?,FamilyName=?,Description=?,IdCardCode=?,Password=?,LoginName=?,IsOffline=?, ExternalId=? ,";

        if (isWithLastUpd) {
            returnString = returnString + "Creation=?,LastUpdate=?";
        }
        else {
            returnString = returnString + "LastUpdate=getdate()";
        }

        returnString = returnString + ",PrepaidUser=?,PrepaidPassword=?,PrepaidUserNew=?,PrepaidPasswordNew=?, IsCarDriver=? Where OperatorId=?";

        return returnString;
    }


     private static String selectLastUpdateSql() {
        String returnString = "Select LastUpdate from Operator Where OperatorId=?";
        return returnString;
    }

    /**
     * The extra columns feed OperatorProfileMapper, which reads ProfileId, Type and LastUpdate;
     * Name is not selected, so the mapper fills it with an empty string.
     */
    public static String selectProfileIdSql() {
        return "Select ProfileId,Type,LastUpdate from OperatorProfile Where Type=?";
    }

    public static String insertProfileSql() {
        return "Insert InTo OperatorProfile(Type) Values(?)";
    }


    /**
     * Rewraps the connection's own exception so that callers handle a single ConnectionException
     * type.
     */
    public static void beginTransaction(DbConnection3 conn) throws ConnectionException {
        try {
            conn.beginTransaction();
        }
        catch (ConnectionException2 exd) {
            throw new ConnectionException(exd.getMessage(), exd);
        }
    }

    public static void commitTransaction(DbConnection3 conn)  {
        try {
            conn.commit();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ConnectionException2 e) {
            e.printStackTrace();
        }

    }

    /**
     * Errors are printed and swallowed, so a failing rollback does not replace the exception that
     * caused it.
     */
    public static void rollbackTransaction(DbConnection3 conn) {
        try {
            conn.rollback();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ConnectionException2 e) {
            e.printStackTrace();
        }
    }

    // always includes OperatorId, used by the update's Where clause
    private static ArrayList<QueryParam2> buildOperatorParams(DataRecord record, IdentifierFactory idResolver, ProductRef2 id,
                                                                  boolean isWithLastUpd) {
        return buildOperatorParams(record, idResolver, id, true, isWithLastUpd);
    }

    /**
     * Positions: 1 ProfileId from id, 2 PosId, 3 IsActive as the inverse of IsDeleted, 4 Number
     * from CashierNumber, then 5 to 12 first and family name, description, card code,
     * EncodedPassword, Identifier as LoginName, IsOffline and ExternalId. Booleans become 0 or 1,
     * and null identifiers become typed SQL nulls.
     */
    private static ArrayList<QueryParam2> buildOperatorParams(DataRecord record, IdentifierFactory idResolver, ProductRef2 id,
                                                                 boolean addOperatorId, boolean isWithLastUpd) {
        ArrayList<QueryParam2> returnList = new ArrayList<QueryParam2>();
        ProductRef2 tmpid;
        int tmpint;
        Integer cashierNumber;
        String name;
        String description;
        String familyname;
        String idCardCode;
        String password;
        String loginName;
        int isOffline;
        String externalId;
        // shifts the following parameter indexes past Creation and LastUpdate
        int cashierDepartmentIndex = 0;
        String prepaidUser;
        String prepaidPassword;
        String prepaidUserNew;
        String prepaidPasswordNew;
        int carDriver;

        tmpid = record.getRef("PosId");

        tmpint = 1;
        if (record.getBoolean("IsDeleted").booleanValue()) {
            tmpint = 0;
        }

        // Defaults to 0 when the field is absent; a present field holding null becomes a SQL null
        // below.
        cashierNumber = 0;
        if (record.hasField("CashierNumber")) {
            cashierNumber = record.getInteger("CashierNumber");
        }
        name = record.getString("Name");
        familyname = record.getString("FamilyName");
        description = record.getString("Description");

        idCardCode = null;

        if (record.hasField("IdCardCode")) {
            idCardCode = record.getString("IdCardCode");
        }

        password = record.getString("EncodedPassword");
        loginName = record.getString("Identifier");
        isOffline = 0;
        if (record.getBoolean("IsOffline").booleanValue()) {
            isOffline = 1;
        }

        externalId = "";
        if (record.hasField("ExternalId")) {
            externalId = record.getString("ExternalId");
        }
        // PrepaidUser and PrepaidPassword are always sent empty; only the New pair comes from the
        // record.
        prepaidUser = "";
        prepaidPassword = "";
        prepaidUserNew = record.getString("PrepaidUserNew");
        prepaidPasswordNew = record.getString("PrepaidPasswordNew");
        carDriver = 0;

        // An absent, null or false field all give 0.
        if (record.hasField("IsCarDriver")) {
            if (record.getValue("IsCarDriver") != null) {
                if (record.getBoolean("IsCarDriver").booleanValue()) {
                    carDriver = 1;
                }
            }
        }

        if (id.isNull()) {
            returnList.add(DbConnectionFactory.nullParam(1, SqlType.INTEGER));
        }
        else {
            returnList.add(DbConnectionFactory.param(1, new Integer(idResolver.getIntValue(id))));
        }

        if (tmpid.isNull()) {
            returnList.add(DbConnectionFactory.nullParam(2, SqlType.INTEGER));
        }
        else {
            returnList.add(DbConnectionFactory.param(2, new Integer(idResolver.getIntValue(tmpid))));
        }

        returnList.add(DbConnectionFactory.param(3, tmpint));

        if (cashierNumber == null) {
            returnList.add(DbConnectionFactory.nullParam(4, SqlType.INTEGER));
        }
        else {
            returnList.add(DbConnectionFactory.param(4, cashierNumber));
        }

        returnList.add(DbConnectionFactory.param(5, name));
        returnList.add(DbConnectionFactory.param(6, familyname));
        returnList.add(DbConnectionFactory.param(7, description));

        if (idCardCode == null) {
            returnList.add(DbConnectionFactory.nullParam(8, SqlType.STRING));
        }
        else {
            returnList.add(DbConnectionFactory.param(8, idCardCode));
        }

        returnList.add(DbConnectionFactory.param(9, password));
        returnList.add(DbConnectionFactory.param(10, loginName));
        returnList.add(DbConnectionFactory.param(11, isOffline));
        returnList.add(DbConnectionFactory.param(12, externalId));

        if (isWithLastUpd) {
            cashierDepartmentIndex = 2;
            DatePeriod creationDate = DateUtils.fromDate(record.getDate("Creation"));
            returnList.add(DbConnectionFactory.param(13, creationDate));

            DatePeriod updateDatePeriod = DateUtils.fromDate(record.getDate("Lastupdate"));
            returnList.add(DbConnectionFactory.param(14, updateDatePeriod));
        }

        // Example: with timestamps the offset is 2, so PrepaidUser goes to 15, IsCarDriver to 19
        // and OperatorId to 20; without them they sit at 13, 17 and 18.
        returnList.add(DbConnectionFactory.param((13 + cashierDepartmentIndex), prepaidUser));
        returnList.add(DbConnectionFactory.param((14 + cashierDepartmentIndex), prepaidPassword));
        returnList.add(DbConnectionFactory.param((15 + cashierDepartmentIndex), prepaidUserNew));
        returnList.add(DbConnectionFactory.param((16 + cashierDepartmentIndex), prepaidPasswordNew));
        returnList.add(DbConnectionFactory.param((17 + cashierDepartmentIndex), carDriver));

        // Only the insert without an explicit id passes false; updates and explicit-id inserts
        // need OperatorId as the last parameter.
        if (addOperatorId) {
            ProductRef2 operId = record.getRef("OperatorId");
            returnList.add(DbConnectionFactory.param((18 + cashierDepartmentIndex),
                new Integer(idResolver.getIntValue(operId))));
        }

        return returnList;
    }

    /**
     * Resolves the record's RoleKey to its profileTypes index, the Type value used by both the
     * profile lookup and the profile insert.
     */
    private static ArrayList<QueryParam2> buildRoleParams(DataRecord params) throws DbException {

        Integer profIndex;

        try {
            profIndex = indexOfProfileType(params.getString("RoleKey"));
        }
        catch (RecordException ex) {
            throw new DbException(ex.getMessage(), ex);
        }
        return buildRoleParams(profIndex);
    }

    private static ArrayList<QueryParam2> buildRoleParams(Integer profIndex) {
        ArrayList<QueryParam2> returnList;

        returnList = new ArrayList<QueryParam2>();
        returnList.add(DbConnectionFactory.param(1, profIndex));
        return returnList;
    }

    public static void setProfileTypes(PrivilegeLevel[] profileTypes) {
        OperatorDao.profileTypes = profileTypes;
    }

    /**
     * Case-insensitive linear search; an unknown key, like an empty table, yields 0, the same as
     * the first role.
     */
    public static int indexOfProfileType(String roleKey) {

        int i = 0;
        for (i = 0; i < profileTypes.length; i++) {
            if (roleKey.equalsIgnoreCase(profileTypes[i].getKey())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * No range check: a Type outside profileTypes throws ArrayIndexOutOfBoundsException, which
     * OperatorProfileMapper reaches for any stored Type beyond the configured roles.
     */
    public static PrivilegeLevel getProfileType(int profType) {
        PrivilegeLevel ret;
        ret = profileTypes[profType];
        return ret;
    }


    /**
     * Replaces a setting: deletes every row for operator, group and name, then inserts the value,
     * lowercasing the group for both steps. Example: 600 characters become rows of 255, 255 and 90
     * with ordinals 0, 1 and 2, while an empty value leaves no row at all. It neither begins nor
     * commits a transaction, so it runs inside the caller's.
     */
    public static void saveOperatorConfig(DbConnection3 conn, int id, String group, String name, String value) throws DbException {
        int ordinal;
        String query = "delete from OperatorConfig where OperatorId = :dOperId and ParamGroup = :dParamGroup and ParamName = :dParamName";


        ordinal = 0;
        String s;

        ArrayList lQP = NamedQueryParams.newParams();
        lQP.add(NamedQueryParams.param("dOperId", id));
        lQP.add(NamedQueryParams.param("dParamGroup", group.toLowerCase()));
        lQP.add(NamedQueryParams.param("dParamName", name));
        NamedQueryParams.execute(conn,query,lQP,"", false);

        // the value is stored in chunks of at most 255 characters
        while (value.length() > 0) {
            if (value.length() > 255) {
                s = value.substring(0, 255);
                value = value.substring(255);
            }
            else {
                s = value.substring(0);
                value = "";
            }

            ArrayList lQP1 = NamedQueryParams.newParams();
            lQP1.add(NamedQueryParams.param("dOperatorId", id));
            lQP1.add(NamedQueryParams.param("dParamGroup", group.toLowerCase()));
            lQP1.add(NamedQueryParams.param("dParamName", name));
            lQP1.add(NamedQueryParams.param("dParamValue", s));
            lQP1.add(NamedQueryParams.param("dOrdinal", ordinal));
            NamedQueryParams.execute(conn,insertOperatorConfigSql(),lQP1,"", false);

            ordinal++;
        }
    }

    private static String insertOperatorConfigSql() {
        String query;
        query = "insert into OperatorConfig(OperatorId, ParamGroup, ParamName, ParamValue, Ordinal, LastUpdate) values("
                + ":dOperatorId, :dParamGroup, :dParamName, :dParamValue, :dOrdinal, getDate())";

        return query;
    }

    /**
     * Joins the ParamValue rows in Ordinal order and returns an empty string, not null, when none
     * exist; the group is lowercased to match saveOperatorConfig, and the cursor is closed in
     * finally.
     */
    public static String loadOperatorConfig(DbConnection3 conn, int operId, String paramGroup, String paramName, boolean autoClose)
            throws DbException {
        String sql = "select ParamValue from OperatorConfig where OperatorId = :dOperatorId and ParamGroup = :dParamGroup and ParamName = :dParamName order by Ordinal";

        String args = "";

        ArrayList lQP = NamedQueryParams.newParams();
        lQP.add(NamedQueryParams.param("dOperatorId", operId));
        lQP.add(NamedQueryParams.param("dParamGroup", paramGroup.toLowerCase()));
        lQP.add(NamedQueryParams.param("dParamName", paramName));

        RecordCursor curs = NamedQueryParams.query(conn,sql,lQP, (QueryOptions) null, autoClose);


        try {
            while (curs.next()) {
                DataRecord curRec = curs.getRecord();
                args = args + curRec.getString("ParamValue");
            }
        }
        catch (RecordException ex) {
            throw new DbException(ex.getMessage(), ex);
        }
       finally {
            curs.close();
        }
        return args;
    }


    private static String selectProfileConfigSql() {
        return "SELECT * FROM ProfileConfig WHERE ProfileId=? AND ParamGroup= ?  ORDER BY ParamGroup,ParamName,Ordinal";

    }

    private static String insertProfileConfigSql() {
        return "INSERT INTO ProfileConfig(ProfileId,ParamGroup, ParamName, Ordinal, ParamValue, LastUpdate) VALUES(?,?,?,?,?,getDate())";
    }

    private static String deleteProfileConfigSql() {
        return "DELETE FROM ProfileConfig WHERE ProfileId=? ";
    }

    /**
     * Appends rows without deleting earlier ones; leftover rows under the same name would be
     * joined into the value by loadProfileConfig, and deleteProfileConfig clears a profile's rows
     * in every group.
     */
    public static void saveProfileConfig(DbConnection3 conn, int profileId, String group, String paramName, String value)
            throws DbException {
        int ordinal;
        ordinal = 0;
        String s;
        // the value is stored in chunks of at most 255 characters
        while (value.length() > 0) {
            if (value.length() > 255) {
                s = value.substring(0, 255);
                value = value.substring(255);

            }
            else {
                s = value.substring(0);
                value = "";

            }

            ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
            params.add(DbConnectionFactory.param(1, profileId));
            params.add(DbConnectionFactory.param(2, group.toLowerCase()));
            params.add(DbConnectionFactory.param(3, paramName));
            params.add(DbConnectionFactory.param(4, ordinal));
            // Positions follow the insert's column list: ProfileId, ParamGroup, ParamName,
            // Ordinal, ParamValue.
            params.add(DbConnectionFactory.param(5, s));

            DbConnectionFactory.execute(conn, insertProfileConfigSql(), params, "", false);

            // For this parameter each chunk is also written by an update filtered only on
            // ParamName, which reaches the rows of every profile and group with that name; with
            // several chunks they all end up holding the last one.
            if (paramName.equalsIgnoreCase("HideButtonsWithUnavailableAction")) {
                String sql = "Update ProfileConfig set ParamValue=:paramValue where ParamName = :paramName";
                ArrayList params2 = new ArrayList();
                params2.add(NamedQueryParams.param("paramValue", s));
                params2.add(NamedQueryParams.param("paramName", paramName));
                NamedQueryParams.execute(conn, sql, params2, "", false);
            }


            ordinal++;
        }
    }

    /**
     * Removes the profile's rows in every group, not just one.
     */
    public static void deleteProfileConfig(DbConnection3 conn, int profileId, boolean autoClose)
            throws DbException {
        ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
        params.add(DbConnectionFactory.param(1, profileId));
        DbConnectionFactory.execute(conn, deleteProfileConfigSql(), params, "", autoClose);

    }

    /**
     * The query sorts by name and ordinal, which ConfigValueAggregator needs to join each
     * parameter's chunks; the list holds one STRUCT record per parameter, with the joined value
     * under Type and the name under Name.
     */
    public static RecordList loadProfileConfig(DbConnection3 conn, int profileId, String group, boolean autoClose)
            throws DbException {
        DataList listOft;
        ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
        params.add(DbConnectionFactory.param(1, profileId));
        params.add(DbConnectionFactory.param(2, group.toLowerCase()));

        RecordCursor curs = DbConnectionFactory.query(conn, selectProfileConfigSql(), params, new ConfigValueAggregator(), autoClose);
        listOft = new DataList(ValueType.STRUCT);

        for (; curs.next(); ) {
            DataRecord curRec = curs.getRecord();
            listOft.add(curRec);
        }

        curs.close();

        return listOft;
    }

}
