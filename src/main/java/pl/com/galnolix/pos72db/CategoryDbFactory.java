/*
 * Reads and writes product categories and their values in a SQL database through
 * DbConnectionFactory helpers. Small private methods build each SQL string, and the public methods
 * must fill their parameter lists in the same placeholder order. Writes run inside a transaction
 * opened by beginTransaction and ended by commitTransaction or rollbackTransaction.
 * synchronizeCategory instead joins a transaction the caller already has open. writeCategory
 * chooses insert or update SQL from whether CategoryId is null and from the CurrencyWriteMode,
 * then stores the category values in a way that also depends on that mode. A static
 * IdentifierFactory set through setConverter is shared with CategoryValueIdMapper, which reads it
 * while mapping rows.
 */
package pl.com.galnolix.pos72db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbCommitException;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.DbType;
import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.RecordUtils;

/**
 * Obsługa komunikacji z bazą danych dla kategorii
 */
public class CategoryDbFactory {

    /**
     * Shared by all calls and null until setConverter runs. CategoryValueIdMapper dereferences it
     * when mapping rows, so readCategoryValueByExternalId needs it set first. The public methods
     * never read this field directly; they take a converter argument or none at all.
     */
    private static IdentifierFactory converter = null;

    static IdentifierFactory getConverter() {
        return converter;

    }

    public static void setConverter(IdentifierFactory converter) {
        CategoryDbFactory.converter = converter;
    }

    /**
     * Soft delete: the row stays in Category with IsActive set to 0 and LastUpdate refreshed, so a
     * later LastUpdate-based read can still pick up the change.
     */
    private static String deleteCategorySql() {
        String cmdDeleteSql = "UPDATE Category SET IsActive=0 , LastUpdate = getDate()"
                + " WHERE CategoryId = ? ";
        return cmdDeleteSql;
    }

    /**
     * The LEFT JOIN yields one row per category value. A category without values still gives one
     * row whose CategoryValue columns are null, and CategoryMapper is handed these rows.
     */
    private static String selectCategorySql() {
        String selectSql = "SELECT Category.*, "
                + "CategoryValue.CategoryValueId,"
                + "CategoryValue.Name as CategoryValueName, "
                + "CategoryValue.ExternalId as CategoryValueExtId "
                + "FROM Category "
                + "LEFT JOIN CategoryValue on Category.CategoryId=CategoryValue.CategoryId ";
        return selectSql;
    }

    private static String selectCategoryByIdSql() {
        String selectSql = selectCategorySql()
                + " WHERE Category.CategoryId=?";
        return selectSql;
    }

    private static String selectAllCategoriesSql() {
        String selectSql = selectCategorySql()
                + " order by Category.CategoryId";
        return selectSql;
    }

    /**
     * **************************Insert/Update********************************
     */
    private static String updateCategorySql(boolean isActive) {
        // Builds only the SET head and callers append the rest. With isActive true the text is
        // UPDATE Category SET  Name=? , isActive = ? , so Name is parameter 1, isActive is
        // parameter 2 and every appended placeholder starts at 3.
        String additionaldata = "";
        if (isActive) {
            additionaldata = ", isActive = ? ";
        }
        String updateSql = "UPDATE Category SET  Name=? " + additionaldata;
        return updateSql;
    }

    private static String updateCategoryWithTimestampSql(boolean isActive) {
        // With isActive true the full text ends in LastUpdate=getdate() WHERE CategoryId=? and
        // takes Name, isActive, CategoryId in that order, which is what the NORMAL update in
        // writeCategory supplies.
        String updateSql = updateCategorySql(isActive) + " ,LastUpdate=getdate() WHERE CategoryId=?";
        return updateSql;
    }

    private static String updateCategoryWithCreationSql(boolean considerLastUpdate, boolean isActive) {
        // considerLastUpdate true keeps the caller's LastUpdate as a placeholder, while false lets
        // the server stamp the current time. With both flags true the parameters are Name,
        // isActive, Creation, LastUpdate, CategoryId.
        if (considerLastUpdate) {
            String updateSql = updateCategorySql(isActive) + ",Creation=?,LastUpdate=? WHERE CategoryId=?";
            return updateSql;
        } else {
            String updateSql = updateCategorySql(isActive) + ",Creation=?,LastUpdate=getDate() WHERE CategoryId=?";
            return updateSql;
        }
    }

    /**
     * **************************Insert/WithoutId*****************************
     */
    private static String insertCategorySql(boolean isActive) {
        // Returns an unfinished statement: the VALUES list is left open after Name (and isActive),
        // so insertCategoryWithDatesSql or insertCategoryWithCreationDateSql can append the date
        // values and the closing parenthesis.
        String additionaldata = "";
        String additionalvalues = "";
        if (isActive) {
            additionaldata += ",isActive";
            additionalvalues += ",?";
        }
        String insertSql = "INSERT INTO Category(Name" + additionaldata + ",Creation,LastUpdate) VALUES(?" + additionalvalues;
        return insertSql;
    }

    private static String insertCategoryWithDatesSql(boolean isActive) {
        String insertSql = insertCategorySql(isActive) + ",getdate(),getdate())";
        return insertSql;
    }

    private static String insertCategoryWithCreationDateSql(boolean isActive) {
        // With isActive true the full text is INSERT INTO
        // Category(Name,isActive,Creation,LastUpdate) VALUES(?,?,?,getDate()), so the parameters
        // are Name, isActive, Creation.
        String insertSql = insertCategorySql(isActive) + ",?,getDate())";
        return insertSql;
    }

    /**
     * **************************Insert/WithId********************************
     */
    private static String insertCategoryWithIdSql(boolean isActive) {
        // Like insertCategorySql, but it lists CategoryId before the dates and leaves VALUES open
        // after the CategoryId placeholder. The column order Name, isActive, CategoryId, Creation,
        // LastUpdate fixes the parameter order callers must follow.
        String additionaldata = "";
        String additionalvalues = "";
        if (isActive) {
            additionaldata += ",isActive";
            additionalvalues += ",?";
        }
        String insertSql = "INSERT INTO Category(Name " + additionaldata + " ,CategoryId,Creation,LastUpdate) VALUES(?" + additionalvalues + ",?";
        return insertSql;
    }

    private static String insertCategoryWithIdAndCreationSql(boolean considerLastUpdate, boolean isActive) {
        // With considerLastUpdate false and isActive true the statement takes four parameters:
        // Name, isActive, CategoryId, Creation. Setting considerLastUpdate true adds LastUpdate as
        // a fifth.
        if (considerLastUpdate) {
            String insertSql = insertCategoryWithIdSql(isActive) + ",?,?)";
            return insertSql;
        } else {
            String insertSql = insertCategoryWithIdSql(isActive) + ",?,getDate())";
            return insertSql;
        }
    }

    /**
     * *************************Update And Check Date*************************
     */
    private static String selectLastUpdateSql() {
        // writeCategory uses this both to choose between update and insert and, under
        // REGENERATEDATABASE, to tell whether the stored row is newer than the incoming one.
        String selectSql = "Select LastUpdate FROM Category WHERE CategoryId=?";
        return selectSql;
    }

    private static String deleteCategoryValueSql() {
        String cmdDeleteSql = "DELETE FROM  CategoryValue where CategoryValueId=?";
        return cmdDeleteSql;
    }

    private static String deleteProductCategoryValueSql() {
        // writeCategory runs this before deleteCategoryValueSql, so product links to a value are
        // gone before the value row itself is deleted.
        String cmdDeleteSql = "DELETE FROM ProductCategoryValue WHERE CategoryValueId=?";
        return cmdDeleteSql;
    }

    private static String insertCategoryValueSql() {
        // CategoryValueId is left out so the database assigns it. The WithId variant below
        // supplies it explicitly, and on SQL Server that insert is wrapped in IDENTITY_INSERT
        // switches.
        String insertSql = "INSERT INTO CategoryValue(Name,CategoryId) VALUES(?,?)";
        return insertSql;
    }

    private static String insertCategoryValueWithIdSql() {
        String insertSql = "INSERT INTO CategoryValue(Name,CategoryId,CategoryValueId) VALUES(?,?,?)";
        return insertSql;
    }

    private static String updateCategoryValueSql() {
        // Matching on both CategoryId and CategoryValueId means a value id that belongs to another
        // category updates nothing.
        String updateSql = "UPDATE CategoryValue SET  Name=? WHERE CategoryId=? and  CategoryvalueId=?";
        return updateSql;
    }

    private static String selectCategoryValueExistsSql() {
        // Only the presence of a row matters here. writeCategory treats a DbException from
        // querySingle as the value being absent.
        String selectSql = "Select 1 from CategoryValue WHERE  CategoryValueId=?";
        return selectSql;
    }

    /**
     * Soft-deletes one category in its own transaction and returns a small record with CategoryId
     * and IsDeleted set to true. Any ConnectionException or DbException rolls back and is rethrown
     * as a DbException, so the record is built only after a successful commit.
     */
    public static DataRecord deleteCategoryById(ProductRef2 id,
            DbConnection3 connection, IdentifierFactory converter,
            boolean keepConnection) throws DbException {
        try {
            // beginTransaction reports both connection error types as ConnectionException, and the
            // first catch below turns that into a DbException after rolling back.
            beginTransaction(connection);

            String sql = deleteCategorySql();
            DbConnectionFactory.execute(connection, deleteCategorySql(),
                    DbConnectionFactory.idParams(id, converter), "", false);

            commitTransaction(connection);
        } catch (ConnectionException ex) {
            rollbackTransaction(connection);
            throw new DbException(
                    "Błąd w funkcji TSqlDbFactoryCategory.categoryDeleteById "
                    + ex.getMessage(), ex);
        } catch (DbException ex) {
            rollbackTransaction(connection);
            throw new DbException(
                    "Błąd w funkcji TSqlDbFactoryCategory.categoryDeleteById "
                    + ex.getMessage(), ex);
        } finally {
            if (keepConnection) {
                connection.close();
            }
        }
        DataMap result = new DataMap();
        result.put("CategoryId", id);
        result.put("IsDeleted", true);
        return result;
    }

    /**
     * Reads one category with its values through CategoryMapper and passes keepConnection on to
     * querySingle. Any DbException is rewrapped with the same message and the original as its
     * cause.
     */
    public static DataRecord readCategoryById(ProductRef2 id,
            DbConnection3 connection, IdentifierFactory converter,
            boolean keepConnection) throws DbException {
        DataRecord result;
        try {
            CategoryMapper rowMapper = new CategoryMapper(converter);
            result = DbConnectionFactory.querySingle(connection,
                    selectCategoryByIdSql(), DbConnectionFactory.idParams(id, converter),
                    rowMapper, "blad ProductReadById", keepConnection);
        } catch (DbException ex) {
            throw new DbException(ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Returns a cursor over all categories ordered by CategoryId. The query has no placeholders,
     * so an empty parameter list is passed.
     */
    public static RecordCursor readAllCategories(IdentifierFactory converter,
            DbConnection3 connection)
            throws DbException {
        ArrayList params = new ArrayList<>();
        RecordCursor result;
        try {
            result
                    = DbConnectionFactory.query(connection,
                            selectAllCategoriesSql(),
                            params, new CategoryMapper(converter), true);
        } catch (DbException ex) {
            throw new DbException(ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Writes the category row, then makes the stored values match the incoming CategoryValues
     * list. If the connection is already in a transaction, the method joins it and leaves commit
     * and rollback to the caller. Otherwise it owns the transaction itself. Every Throwable is
     * wrapped in a plain Exception.
     */
    public static void synchronizeCategory(DataRecord category,
            DbConnection3 connection,
            IdentifierFactory converter,
            boolean keepConnection) throws Exception {
        // Records whether this call opened the transaction, so that only the opener commits or
        // rolls back.
        boolean shouldCommitTransaction = false;
        try {
            if (!connection.isInTransaction()) {
                connection.beginTransaction();
                shouldCommitTransaction = true;
            }
            CategoryEntity categoryEntity = new CategoryEntity(category);
            // The CategoryId identifier is turned into a plain int for the entity.
            categoryEntity.setId(Integer.valueOf(converter.getIntValue(category.getRef("CategoryId"))));
            // IsDeleted true maps to active 0, and false maps to 1.
            categoryEntity.setActive(category.getBoolean("IsDeleted") ? 0 : 1);
            categoryEntity.write(true, connection, false);

            // LISTA WARTOSCI KATEGORII
            if (category.hasField("CategoryValues")) {
                // Loads the values currently stored for this category, keyed by id. Each incoming
                // value removes its id from this map, so whatever remains afterwards is absent
                // from the incoming list. Without a CategoryValues field this whole block is
                // skipped and stored values stay untouched.
                HashMap<Integer, CategoryValueEntity> categoryValues = CategoryValueEntity.readByCategoryId(connection, categoryEntity.getId().intValue(), false);
                RecordList valuesList = category.getList("CategoryValues");
                for (int k = 0; k < valuesList.size(); k++) {
                    DataRecord dataRecord = (DataRecord) valuesList.get(k);
                    CategoryValueEntity categoryValueEntity = new CategoryValueEntity(dataRecord);
                    // Only the first element of the CategoryValueId identifier is used as the
                    // value id.
                    categoryValueEntity.setId(Integer.valueOf(converter.getIntArrayValue(dataRecord.getRef("CategoryValueId"))[0]));
                    categoryValueEntity.setExternalId(dataRecord.getString("CategoryValueExtId"));
                    categoryValueEntity.setCategoryId(categoryEntity.getId());
                    categoryValueEntity.write(true, connection, false);
                    categoryValues.remove(categoryValueEntity.getId());
                }
                // usuwamy wartości, które nie zostały nadpisane, czyli nie zostały zawarte w synchronizowanych danych
                Iterator<Integer> valueCatVal = categoryValues.keySet().iterator();
                while (valueCatVal.hasNext()) {
                    Integer catValKey = valueCatVal.next();
                    CategoryValueEntity categoryValueEntity = categoryValues.get(catValKey);
                    // Product links to the value are deleted first, then the value itself.
                    CategoryValueLinkDb.deleteByCategoryValueId(connection, categoryValueEntity.getId().intValue(), false);
                    CategoryValueEntity.delete(connection, categoryValueEntity.getId().intValue(), false);
                }
            }
            if (shouldCommitTransaction) {
                connection.commit();
            }
        } catch (Throwable ex) {
            // Rolls back only a transaction this call began. A caller's transaction is left for
            // the caller to handle before the wrapped exception propagates.
            if (shouldCommitTransaction) {
                connection.rollback();
            }
            throw new Exception(ex.getMessage(), ex);
        }
    }

    /**
     * Writes one category and its values in one transaction and returns the category record, which
     * may carry a new CategoryId or be re-read from the database, depending on writeMode. A null
     * CategoryId takes the insert path. Otherwise writeMode chooses a forced insert with explicit
     * id (SYNCHRONIZATION), a checked insert or update (SYNCHRONIZATION_WITH_CHECK,
     * REGENERATEDATABASE) or a plain update (NORMAL). Values are then written separately, per
     * mode.
     */
    public static DataRecord writeCategory(DataRecord category,
            DbConnection3 connection,
            String fieldname,
            CurrencyWriteMode writeMode,
            boolean insertIdentities,
            IdentifierFactory converter,
            boolean keepConnection)
            throws DbException {
        try {
            //rozpocznij transakcję
            beginTransaction(connection);
            //sparametryzuj zapytanie do wykonania
            ArrayList params = new ArrayList<>();
            //jeżeli CategoryId nie zostało przekazane
            try {
                // A null CategoryId means the database generates the id.
                if (category.getRef("CategoryId").isNull()) {
                    //id generuj automatycznie
                    int newIdentity = -1;
                    params.add(DbConnectionFactory.stringParam(1, category.getString("Name")));
                    int currentIndex = 2;
                    // IsDeleted false gives 1 and true gives 0. currentIndex then points to 3, the
                    // next placeholder in every statement built here with isActive true.
                    params.add(DbConnectionFactory.intParam(currentIndex++, !category.getBoolean("IsDeleted") ? 1 : 0));
                    // These modes keep the incoming Creation date, so the insert takes three
                    // parameters, Name, isActive and Creation, and the server sets LastUpdate.
                    if ((writeMode == CurrencyWriteMode.SYNCHRONIZATION) || (writeMode == CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK) || writeMode == CurrencyWriteMode.REGENERATEDATABASE) {
                        params.add(DbConnectionFactory.dateParam(currentIndex++, category.getDate("Creation")));
                        // The int returned by execute, which is also given fieldname, is used
                        // below as the new CategoryId.
                        newIdentity = DbConnectionFactory.execute(connection, insertCategoryWithCreationDateSql(true), params, fieldname, false);
                    }
                    if (writeMode == CurrencyWriteMode.NORMAL) {
                        newIdentity = DbConnectionFactory.execute(connection, insertCategoryWithDatesSql(true), params, fieldname, false);
                    }
                    DataMap fields = new DataMap();
                    // The new id is merged back into the record so that later value inserts, which
                    // read CategoryId, link to this category.
                    fields.put("CategoryId", converter.createIntIdentifier(newIdentity));
                    category = RecordUtils.merge(category, fields);
                } else {
                    params.add(DbConnectionFactory.stringParam(1, category.getString("Name")));
                    int currentIndex = 2;

                    params.add(DbConnectionFactory.intParam(currentIndex++, !category.getBoolean("IsDeleted") ? 1 : 0));
                    // SYNCHRONIZATION inserts with the given id and never checks for an existing
                    // row. The parameters are Name, isActive, CategoryId, Creation, and the server
                    // sets LastUpdate.
                    if (writeMode == CurrencyWriteMode.SYNCHRONIZATION) {
                        //id reczne
                        params.add(DbConnectionFactory.intParam(currentIndex++, converter.getIntValue(category.getRef("CategoryId"))));
                        params.add(DbConnectionFactory.dateParam(currentIndex++, category.getDate("Creation")));
                        String query;

                        if (insertIdentities) {
                            // SET IDENTITY_INSERT is the SQL Server statement that allows an
                            // explicit value in an identity column. It is sent in the same batch
                            // as the insert.
                            query = " SET IDENTITY_INSERT category ON; " + insertCategoryWithIdAndCreationSql(false, true);
                        } else {
                            query = insertCategoryWithIdAndCreationSql(false, true);
                        }

                        DbConnectionFactory.execute(connection, query, params, "", false);

                        category = RecordUtils.merge(category, new DataMap());
                    }
                    // These modes first look up the stored LastUpdate. Any DbException from that
                    // lookup counts as the row not existing, which sends the write down the insert
                    // path.
                    if (((writeMode == CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK) || (writeMode == CurrencyWriteMode.REGENERATEDATABASE))) {
                        DataRecord resultRecord;
                        boolean recordExists = true;
                        try {
                            //strategia synchronizacyjna na nowsze
                            resultRecord = DbConnectionFactory.querySingle(connection, selectLastUpdateSql(),
                                    DbConnectionFactory.idParams(category.getRef("CategoryId"), converter), new LastUpdateMapper(), "", false);
                            if (writeMode == CurrencyWriteMode.REGENERATEDATABASE) {
                                // When the stored time is later than the incoming one, the
                                // transaction is committed without writing and the unchanged
                                // category is returned, so its values are skipped too. Equal times
                                // do not return here, because after is strict, and the update goes
                                // ahead.
                                if (resultRecord.getDate("LastUpdate").after(category.getDate("LastUpdate"))) {
                                    commitTransaction(connection);
                                    return category;
                                }
                            }
                        } catch (DbException ex) {
                            recordExists = false;
                        }

                        // Only REGENERATEDATABASE writes the incoming LastUpdate;
                        // SYNCHRONIZATION_WITH_CHECK lets the server set it.
                        boolean considerLastUpdate = false;
                        //wariant preferowanego sposobu synchronizacji
                        if (writeMode == CurrencyWriteMode.REGENERATEDATABASE) {
                            considerLastUpdate = true;
                        }
                        // Insert parameters continue at 3 with CategoryId, then Creation, then
                        // LastUpdate when considerLastUpdate is set. This follows the column order
                        // of insertCategoryWithIdSql.
                        if (!recordExists) { //insert
                            params.add(DbConnectionFactory.intParam(currentIndex++, converter.getIntValue(category.getRef("CategoryId"))));
                            if (considerLastUpdate) {
                                params.add(DbConnectionFactory.dateParam(currentIndex++, category.getDate("Creation")));
                                params.add(DbConnectionFactory.dateParam(currentIndex++, category.getDate("LastUpdate")));
                            } else {
                                params.add(DbConnectionFactory.dateParam(currentIndex++, category.getDate("Creation")));
                            }
                            String query = "";
                            if (insertIdentities) {
                                query = " SET IDENTITY_INSERT category ON; ";
                            }
                            DbConnectionFactory.execute(connection,
                                    query + insertCategoryWithIdAndCreationSql(considerLastUpdate, true),
                                    params, "", false);
                            category = RecordUtils.merge(category, new DataMap());
                        } else {//update
                            // Update parameters follow the SET order: Creation at 3, then
                            // LastUpdate when considered, and CategoryId last for the WHERE
                            // clause, which puts CategoryId at 4 or 5.
                            params.add(DbConnectionFactory.dateParam(currentIndex++, category.getDate("Creation")));
                            if (considerLastUpdate) {
                                params.add(DbConnectionFactory.dateParam(currentIndex++, category.getDate("LastUpdate")));
                                params.add(DbConnectionFactory.intParam(currentIndex++, converter.getIntValue(category.getRef("CategoryId"))));
                            } else {
                                params.add(DbConnectionFactory.intParam(currentIndex++, converter.getIntValue(category.getRef("CategoryId"))));
                            }
                            if (insertIdentities) {
                                DbConnectionFactory.execute(connection,
                                        " SET IDENTITY_INSERT category ON; "
                                        + updateCategoryWithCreationSql(considerLastUpdate, true),
                                        params, "", false);
                            } else {
                                DbConnectionFactory.execute(connection,
                                        updateCategoryWithCreationSql(considerLastUpdate, true),
                                        params, "", false);
                            }
                        }
                    }
                    // NORMAL updates Name and isActive and lets the server stamp LastUpdate, so
                    // CategoryId is parameter 3.
                    if (writeMode == CurrencyWriteMode.NORMAL) {
                        //update z ustawieniem daty synchronizacji na aktualna date
                        params.add(DbConnectionFactory.intParam(currentIndex++, converter.getIntValue(category.getRef("CategoryId"))));
                        DbConnectionFactory.execute(connection,
                                updateCategoryWithTimestampSql(true),
                                params, "", false);
                    }
                }
            } catch (RecordException ex) {
                throw new DbException("Błąd w funkcji categoryWrite", ex);
            }
            // In NORMAL mode the stored values are reconciled with the incoming list. Values
            // without an id are inserted, values with an id are updated, and stored values missing
            // from the list are deleted together with their product links.
            if (writeMode == CurrencyWriteMode.NORMAL) {
                //write modified category values

                Map<Integer, Integer> idsToRemove = new HashMap<>();
                try {
                    // Reads the stored category through the same connection inside the open
                    // transaction, only to collect the ids of its current values.
                    DataRecord dataRecord = readCategoryById(category.getRef("CategoryId"), connection, converter, false);
                    RecordList categoryValuesList = dataRecord.getList("CategoryValues");
                    for (int k = 0; k < categoryValuesList.size(); k++) {
                        DataRecord dataRecord2 = (DataRecord) categoryValuesList.get(k);
                        // The map serves as a set: key and value are the same value id.
                        idsToRemove.put(converter.getIntArrayValue(dataRecord2.getRef("CategoryValueId"))[0], converter.getIntArrayValue(dataRecord2.getRef("CategoryValueId"))[0]);
                    }
                } catch (RecordException ex) {
                    throw new DbException(
                            "Błąd w funkcji  pobieranie  watosci categoryWrite sortowanie", ex);
                }
                try {

                    // When the incoming record has no CategoryValues field, nothing below runs, so
                    // stored values are neither updated nor deleted.
                    if (category.hasField("CategoryValues")) {
                        RecordList categoryValueList = category.getList("CategoryValues");

                        for (int j = 0; j < categoryValueList.size(); j++) {

                            DataRecord categoryvalue = (DataRecord) categoryValueList.get(j);
                            ArrayList paramsCV = new ArrayList<>();
                            if (categoryvalue.getRef("CategoryValueId").isNull()) {

                                paramsCV.add(DbConnectionFactory.stringParam(1, categoryvalue.getString("Name")));
                                paramsCV.add(DbConnectionFactory.intParam(2, converter.getIntValue(category.getRef("CategoryId"))));
                                // fieldname is passed to execute as in the category insert, but
                                // the returned id is not kept here.
                                DbConnectionFactory.execute(connection, insertCategoryValueSql(), paramsCV, fieldname, false);
                            } else {
                                // Removing the id marks this stored value as still wanted.
                                idsToRemove.remove(Integer.valueOf(converter.getIntArrayValue(categoryvalue.getRef("CategoryValueId"))[0]));
                                paramsCV.add(DbConnectionFactory.stringParam(1, categoryvalue.getString("Name")));
                                paramsCV.add(DbConnectionFactory.intParam(2, converter.getIntValue(category.getRef("CategoryId"))));
                                paramsCV.add(DbConnectionFactory.intParam(3, converter.getIntArrayValue(categoryvalue.getRef("CategoryValueId"))[0]));
                                DbConnectionFactory.execute(connection, updateCategoryValueSql(), paramsCV, "", false);
                            }
                        }
                        // Any ids left here were stored but are absent from the incoming list.
                        Iterator<Integer> categoryValueId = idsToRemove.keySet().iterator();
                        while (categoryValueId.hasNext()) {
                            ArrayList paramsDel = new ArrayList<>();
                            ArrayList paramsDelCV = new ArrayList<>();
                            int obsoleteId = categoryValueId.next();
                            paramsDel.add(DbConnectionFactory.intParam(1, obsoleteId));
                            paramsDelCV.add(DbConnectionFactory.intParam(1, obsoleteId));
                            // Product links are deleted before the value row itself, each
                            // statement with its own single-parameter list.
                            DbConnectionFactory.execute(connection, deleteProductCategoryValueSql(), paramsDel, "", false);
                            DbConnectionFactory.execute(connection, deleteCategoryValueSql(), paramsDelCV, "", false);
                        }

                    }
                } catch (RecordException ex) {
                    throw new DbException(
                            "Błąd w funkcji categoryWrite", ex);
                }
            }

            //ZAPISUJEMY TYLKO WASZTOSCI
            if (writeMode == CurrencyWriteMode.SYNCHRONIZATION) {
                // SYNCHRONIZATION only adds values. An empty id inserts with a database-assigned
                // id, and any other id inserts with that explicit id. Stored values are neither
                // updated nor deleted.
                if (category.hasField("CategoryValues")) {
                    try {
                        RecordList categoryValueList = category.getList("CategoryValues");

                        for (int j = 0; j < categoryValueList.size(); j++) {

                            DataRecord categoryvalue = (DataRecord) categoryValueList.get(j);
                            ArrayList paramsCV = new ArrayList<>();
                            ProductRef2 categoryValueId = categoryvalue.getRef("CategoryValueId");
                            paramsCV.add(DbConnectionFactory.stringParam(1, categoryvalue.getString("Name")));
                            paramsCV.add(DbConnectionFactory.intParam(2, converter.getIntValue(category.getRef("CategoryId"))));
                            if (categoryValueId.isEmpty()) {
                                DbConnectionFactory.execute(connection, insertCategoryValueSql(), paramsCV, fieldname, false);
                            } else {
                                paramsCV.add(DbConnectionFactory.intParam(3, converter.getIntArrayValue(categoryvalue.getRef("CategoryValueId"))[0]));
                                String query;
                                if (insertIdentities) {
                                    // SQL Server lets only one table per session have
                                    // IDENTITY_INSERT on. The flag is therefore switched off for
                                    // category before it is switched on for CategoryValue, and
                                    // switched off again after the insert.
                                    query = " SET IDENTITY_INSERT category OFF; SET IDENTITY_INSERT CategoryValue ON; " + insertCategoryValueWithIdSql()
                                            + "; SET IDENTITY_INSERT CategoryValue OFF; ";
                                } else {
                                    query = insertCategoryValueWithIdSql();
                                }
                                DbConnectionFactory.execute(connection, query, paramsCV, "", false);
                            }
                        }

                    } catch (RecordException ex) {
                        throw new DbException(
                                " WriteMode.SYNCHRONIZATION Błąd w funkcji  "
                                + "[TSqlDbFactoryCategory.categoryWrite]", ex);

                    }
                }
            }
            // SYNCHRONIZATION_WITH_CHECK updates a value whose id already exists and inserts it
            // with that id otherwise. A null id inserts with a generated id. Stored values missing
            // from the list are kept.
            if (writeMode == CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK) {
                if (category.hasField("CategoryValues")) {
                    try {
                        RecordList categoryValueList = category.getList("CategoryValues");

                        for (int j = 0; j < categoryValueList.size(); j++) {

                            DataRecord categoryvalue = (DataRecord) categoryValueList.get(j);
                            ArrayList paramsCV = new ArrayList<>();

                            paramsCV.add(DbConnectionFactory.stringParam(1, categoryvalue.getString("Name")));
                            paramsCV.add(DbConnectionFactory.intParam(2, converter.getIntValue(category.getRef("CategoryId"))));
                            // Parameter 3 is added only on this branch, so the generated-id insert
                            // below runs with just Name and CategoryId.
                            if (!categoryvalue.getRef("CategoryValueId").isNull()) {
                                paramsCV.add(DbConnectionFactory.intParam(3, converter.getIntArrayValue(categoryvalue.getRef("CategoryValueId"))[0]));

                                // recordExist stays true unless querySingle throws; the returned
                                // record itself is not inspected.
                                boolean recordExist = true;
                                try {
                                    ArrayList msg = new ArrayList<>();
                                    msg.add(DbConnectionFactory.intParam(1, converter.getIntArrayValue(categoryvalue.getRef("CategoryValueId"))[0]));
                                    //sprawdzam czy jest wartosc w bazie

                                    DataRecord resultRecord = DbConnectionFactory.querySingle(connection,
                                            selectCategoryValueExistsSql(), msg,
                                            DbConnectionFactory.existsMapper(), "", false);
                                } catch (DbException ex) {
                                    recordExist = false;
                                }
                                if (recordExist) {//update

                                    DbConnectionFactory.execute(connection, updateCategoryValueSql(), paramsCV, "", false);
                                } else {//insert
                                    String query = insertCategoryValueWithIdSql();
                                    // Unlike SYNCHRONIZATION, the identity switch here depends on
                                    // the database type reported by the connection, not on
                                    // insertIdentities.
                                    if (connection.getDbType() == DbType.MS_SQL_SERVER) {
                                        query = " SET IDENTITY_INSERT category OFF; SET IDENTITY_INSERT CategoryValue ON; " + insertCategoryValueWithIdSql()
                                                + "; SET IDENTITY_INSERT CategoryValue OFF; ";
                                    }

                                    DbConnectionFactory.execute(connection, query, paramsCV, "", false);
                                }

                            } else {
                                DbConnectionFactory.execute(connection, insertCategoryValueSql(), paramsCV, fieldname, false);

                            }

                        }
                    } catch (RecordException ex) {
                        throw new DbException(
                                " WriteMode.SYNCHRONIZATION Błąd w funkcji  "
                                + "[TSqlDbFactoryCategory.categoryWrite]", ex);

                    }

                }

                try {
                    // Replaces the returned record with a fresh read, so the caller gets the
                    // stored values, including ids generated for new ones.
                    category = readCategoryById(category.getRef("CategoryId"), connection, converter, false);

                } catch (RecordException ex) {
                    throw new DbException(" Błąd w funkcji  "
                            + "[TSqlDbFactoryCategory.categoryWrite]", ex);
                }
            }
            // A commit error is thrown as DbCommitException, so the category is not returned when the commit
            // failed.
            commitTransaction(connection);
            return category;
        } catch (ConnectionException ex) {
            rollbackTransaction(connection);
            throw new DbException("Błąd w funkcji categoryWrite", ex);
        } catch (DbException ex) {
            rollbackTransaction(connection);
            ex.printStackTrace();
            throw new DbException("Błąd w funkcji categoryWrite", ex);
        } finally {
            if (keepConnection) {
                connection.close();
            }
        }
    }

    /**
     * Returns categories whose LastUpdate is at or after the categoriesId value, each carrying its
     * values as a nested CategoryValues list. Both named queries share one dLastUpdate parameter,
     * so the values query selects values of exactly the categories the outer query returns. Both
     * are ordered by CategoryId.
     */
    public static RecordCursor readCategoriesSinceLastUpdate(DbConnection3 connection,
            boolean keepConnection, DatePeriod categoriesId, IdentifierFactory converter) throws DbException {

        RecordCursor cursor;
        try {
            String queryGetCategories = " SELECT Category.*, "
                    + "Category.CategoryId as CategoryId, "
                    + "Category.CategoryId as CategoryIdForMultiset "
                    + "FROM Category "
                    + "WHERE Category.LASTUPDATE>=:dLastUpdate ORDER BY Category.CategoryId";
            String queryGetCategoryValues = " SELECT CategoryId, CategoryId AS CategoryIdForMultiset, "
                    + " CategoryValueId, Name, ExternalId as CategoryValueExtId  "
                    + "FROM CategoryValue  WHERE (CategoryValue.CategoryId IN (SELECT Category.CategoryId FROM Category "
                    + "WHERE Category.LASTUPDATE>=:dLastUpdate))  ORDER BY CategoryId ";

            // CategoryIdForMultiset is an alias of CategoryId in both queries, and making it the
            // key column ties each value row to its category row.
            String categoryColumns[] = {"CategoryIdForMultiset"};
            // A fresh IdentifierFactories.create() is used here, not the converter argument.
            CategoryMultisetMapper categoryMultiset = new CategoryMultisetMapper(IdentifierFactories.create());
            categoryMultiset.setKeyColumns(categoryColumns);
            ArrayList params = new ArrayList<>();
            params.add(NamedQueryParams.param("dLastUpdate",
                    categoriesId));

            // The values query is mapped through CategoryRowMapper, which groups its rows by
            // CategoryValueId. Its result is attached under the name CategoryValues.
            categoryMultiset.addMultiset("CategoryValues", NamedQueryParams.query(connection,
                    queryGetCategoryValues,
                    params, new CategoryRowMapper(IdentifierFactories.create()), false));

            // The category query runs last, with the same params list and the mapper that holds
            // the values multiset.
            cursor = NamedQueryParams.query(connection, queryGetCategories,
                    params, categoryMultiset,
                    false);

        } catch (DbException ex) {
            throw new DbException(ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return cursor;
    }

    private static String selectCountSinceLastUpdateSql() {
        return "Select Count(*) as Ile From Category Where LastUpdate>=?";
    }

    /**
     * Counts categories with LastUpdate at or after the given value. The query's Ile column is
     * exposed in the record as Count.
     */
    public static int countCategoriesSinceLastUpdate(
            DbConnection3 connection, DatePeriod categoriesId) throws DbException {

        // The connection description is taken before the query so that it can go into the error
        // message whichever error occurs.
        String exceptionMessages = connection.getDescription();
        try {
            DataRecord result;
            result = DbConnectionFactory.querySingle(connection,
                    selectCountSinceLastUpdateSql(), DbConnectionFactory.dateParams(categoriesId),
                    DbConnectionFactory.columnMapping("Count", "Ile"), "", true);

            return result.getInt("Count");
        } catch (RecordException e) {
            throw new DbException("[TSqlDbFactoryCategory:categoryCountSinceLastUpdate]" + exceptionMessages
                    + "Wystąpił błąd przy odczycie ilości kategorii w bazie");
        } catch (DbException e) {
            throw new DbException("[TSqlDbFactoryCategory:categoryCountSinceLastUpdate]" + exceptionMessages
                    + "Wystąpił błąd przy odczycie ilości kategorii w bazie");
        }
    }

    private static String selectCategoryValueIdByExternalIdSql() {
        String selectSql = "Select CategoryValueId,ExternalId FROM CategoryValue WHERE ExternalId=?";
        return selectSql;
    }

    /**
     * Returns CategoryValueId and ExternalId for the value with the given external id. A
     * DbException from querySingle is rethrown with the same message.
     */
    public static DataRecord readCategoryValueByExternalId(String externalId, DbConnection3 c, boolean keepOpen) throws DbException {
        ArrayList params = new ArrayList<>();
        params.add(DbConnectionFactory.stringParam(1, externalId));
        DataRecord result;
        try {
            CategoryValueIdMapper categoryValueMapper = new CategoryValueIdMapper();
            result = DbConnectionFactory.querySingle(c, selectCategoryValueIdByExternalIdSql(), params, categoryValueMapper, keepOpen);
        } catch (DbException ex) {
            throw new DbException(ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Both ConnectionException and ConnectionException2 leave here as ConnectionException, so
     * callers need to catch only that type.
     */
    private static void beginTransaction(DbConnection3 connection) throws ConnectionException {
        try {
            connection.beginTransaction();
        } catch (ConnectionException exc) {
            throw new ConnectionException(exc.getMessage(), exc);
        } catch (ConnectionException2 exc) {
            throw new ConnectionException(exc.getMessage(), exc);
        }
    }

    /**
     * Commit failures are printed and thrown as DbCommitException.
     */
    private static void commitTransaction(DbConnection3 connection) {
        try {
            connection.commit();
        } catch (SQLException sqlexc) {
            sqlexc.printStackTrace();
            throw new DbCommitException(sqlexc.getMessage(), sqlexc);
        } catch (ConnectionException2 exc) {
            exc.printStackTrace();
            throw new DbCommitException(exc.getMessage(), exc);
        }
    }

    /**
     * Errors are printed and swallowed, so a rollback failure never replaces the exception that
     * triggered the rollback.
     */
    private static void rollbackTransaction(DbConnection3 connection) {
        try {
            connection.rollback();
        } catch (SQLException sqlexc) {
            sqlexc.printStackTrace();
        } catch (ConnectionException2 exc) {
            exc.printStackTrace();
        }
    }
}
