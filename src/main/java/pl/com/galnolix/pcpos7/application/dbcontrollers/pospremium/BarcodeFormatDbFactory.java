/*
 * Static helpers build BarcodeFormat SQL text, bind parameters in placeholder order, and turn rows
 * back into records through FormatMapper. Each write runs as one transaction on the given session:
 * begin, one or two statements, then commit, or rollback and a wrapped exception on failure.
 * closeConnection decides whether the session is closed here. saveBarcodeFormat and
 * deleteBarcodeFormat wrap the lower-level write and delete so every failure reaches the caller as
 * DatabaseException.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.Date;

import pl.com.galnolix.pos72db.CurrencyWriteMode;
import unnamed.ColumnDef;
import unnamed.ColumnMap;
import unnamed.ConfigException3;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataWriteException;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordUtils;
import unnamed.ValueType;

/**
 * Barcode formats (table BarcodeFormat) of the POS database. The record fields are BarcodeFormatId,
 * IsDeleted (stored as IsActive = 0), Name, Prefix, NumberLength, PluGroupIdentifier, PriceVerifier,
 * WeighedInterpretation, WeighedPrecision, Creation and LastUpdate. Deleting marks the row inactive,
 * so a read since a date still returns it.
 */
class BarcodeFormatDbFactory {

    /**
     * The order of these columns fixes the placeholder order; addValues binds its eight values in
     * the same order, with IsActive last.
     */
    private static final String COLUMNS = "Name, Prefix, NumberLength, PluGroupIdentifier, PriceVerifier,"
            + " WeighedInterpretation, WeighedPrecision, IsActive";
    /**
     * FormatMapper picks columns by name, so this select order need not match its FIELDS order.
     */
    private static final String SELECT = "SELECT BarcodeFormatId, " + COLUMNS + ", Creation, LastUpdate"
            + " FROM BarcodeFormat";

    /**
     * Without an id the row is inserted and the returned record carries the new id. With an id:
     * NORMAL updates the row (none there: nothing is written), SYNCHRONIZATION inserts it under that id,
     * SYNCHRONIZATION_WITH_CHECK and REGENERATEDATABASE update it when it exists and insert it
     * otherwise; REGENERATEDATABASE keeps a stored row that is newer and copies LastUpdate.
     */
    static DataRecord writeBarcodeFormat(DataRecord format, DbConnection3 connection, String lastIdQuery,
            CurrencyWriteMode writeMode, boolean insertIdentities, boolean closeConnection)
            throws ConfigException3, DatabaseException, DataWriteException {
        // A null mode is rejected before the transaction begins, so nothing needs a rollback.
        if (writeMode == null) {
            throw new ConfigException3("Brak trybu zapisu formatu kodu kreskowego");
        }
        IdentifierFactory ids = PremiumRegistry.getDialect();
        // Only the insert without an id uses this: any mode but NORMAL binds the record's Creation
        // instead of the server's getDate().
        boolean keepDates = writeMode != CurrencyWriteMode.NORMAL;
        try {
            connection.beginTransaction();
            ProductRef2 id = format.getRef("BarcodeFormatId");
            DataRecord result = format;
            // A null ref and a ref holding null both mean a new row whose id the database assigns.
            if (id == null || id.isNull()) {
                // The int returned by execute, obtained through lastIdQuery, becomes the new
                // BarcodeFormatId.
                int newId = DbConnectionFactory.execute(connection, insertSql(false, keepDates, false),
                        insertParams(format, null, keepDates, false), lastIdQuery, false);
                DataMap fields = new DataMap();
                fields.put("BarcodeFormatId", ids.createIntIdentifier(newId));
                // Only this path returns the merged record; every path with an id returns format
                // itself.
                result = RecordUtils.merge(format, fields);
            } else {
                Integer key = Integer.valueOf(ids.getIntValue(id));
                if (writeMode == CurrencyWriteMode.NORMAL) {
                    // An update that matches no row writes nothing; LastUpdate is set from
                    // getDate().
                    DbConnectionFactory.execute(connection, updateSql(false), updateParams(format, key, false), "", false);
                } else if (writeMode == CurrencyWriteMode.SYNCHRONIZATION) {
                    // SYNCHRONIZATION always inserts under the given id, keeping the record's
                    // Creation and taking LastUpdate from getDate().
                    DbConnectionFactory.execute(connection, insertSql(true, true, false), insertParams(format, key, true, false),
                            "", false);
                } else {
                    // True only for REGENERATEDATABASE; SYNCHRONIZATION_WITH_CHECK and any other
                    // remaining mode come here with false.
                    boolean copyLastUpdate = writeMode == CurrencyWriteMode.REGENERATEDATABASE;
                    // The stored LastUpdate, read inside the transaction, decides between insert,
                    // update and leaving the row alone.
                    DataRecord stored = DbConnectionFactory.querySingle(connection,
                            "SELECT LastUpdate FROM BarcodeFormat WHERE BarcodeFormatId = ?",
                            DbConnectionFactory.idParams(id, ids), DbConnectionFactory.defaultMapper(), false);
                    if (stored == null) {
                        // With no stored row the format is inserted under the given id, keeping
                        // Creation and, when regenerating, LastUpdate too.
                        DbConnectionFactory.execute(connection, insertSql(true, true, copyLastUpdate),
                                insertParams(format, key, true, copyLastUpdate), "", false);
                    } else if (!copyLastUpdate || !isNewer(stored.getDate("LastUpdate"), format.getDate("LastUpdate"))) {
                        // Skipped only when regenerating and the stored row is strictly newer. For
                        // example, a stored time later than the incoming one skips the update,
                        // while equal times, or a null date on either side, still update.
                        DbConnectionFactory.execute(connection, updateSql(copyLastUpdate),
                                updateParams(format, key, copyLastUpdate), "", false);
                    }
                }
            }
            connection.commit();
            return result;
        } catch (DbException ex) {
            // DbException becomes DataWriteException and any other failure DatabaseException, both
            // after a rollback whose own failure is ignored.
            rollback(connection);
            throw new DataWriteException("Błąd zapisu formatu kodu kreskowego: " + ex.getMessage(), ex);
        } catch (Exception ex) {
            rollback(connection);
            throw new DatabaseException("Błąd zapisu formatu kodu kreskowego: " + ex.getMessage(), ex);
        } finally {
            // The session is closed after the commit or rollback, on success and failure alike,
            // when closeConnection is set.
            if (closeConnection) {
                connection.close();
            }
        }
    }

    static DataRecord readBarcodeFormatById(ProductRef2 id, DbConnection3 connection, boolean closeConnection)
            throws DatabaseException {
        try {
            // There is no IsActive filter, so deleted formats are read too; DbException is
            // rethrown as DatabaseException with the same message.
            return DbConnectionFactory.querySingle(connection, SELECT + " WHERE BarcodeFormatId = ?",
                    DbConnectionFactory.idParams(id, PremiumRegistry.getDialect()), new FormatMapper(),
                    "Brak formatu kodu kreskowego " + id, closeConnection);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    // The formats that are not deleted; the session is given back after the read.
    static RecordCursor readAllBarcodeFormats(DbConnection3 connection) throws DatabaseException {
        try {
            // IsActive = 1 leaves out deactivated rows; ordering by id keeps the cursor order the
            // same between calls.
            return DbConnectionFactory.query(connection, SELECT + " WHERE IsActive = 1 ORDER BY BarcodeFormatId",
                    DbConnectionFactory.newParams(), new FormatMapper(), true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    // Every format changed at or after the date, deleted ones included; the session is given back after the read.
    static RecordCursor readBarcodeFormatsSince(DbConnection3 connection, DatePeriod since) throws DatabaseException {
        try {
            // The comparison is >=, so a row updated exactly at since is included; deactivation
            // sets LastUpdate, which is why deleted rows appear here.
            return DbConnectionFactory.query(connection, SELECT + " WHERE LastUpdate >= ? ORDER BY BarcodeFormatId",
                    DbConnectionFactory.dateParams(since.toTimestamp()), new FormatMapper(), true);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    static void deleteBarcodeFormatById(ProductRef2 id, DbConnection3 connection, boolean closeConnection)
            throws DataWriteException {
        try {
            // A soft delete with no transaction begun here; an unknown id updates nothing, and
            // LastUpdate takes the server time.
            DbConnectionFactory.execute(connection,
                    "UPDATE BarcodeFormat SET IsActive = 0, LastUpdate = getDate() WHERE BarcodeFormatId = ?",
                    DbConnectionFactory.idParams(id, PremiumRegistry.getDialect()), "", false);
        } catch (DbException ex) {
            throw new DataWriteException("Błąd usuwania formatu kodu kreskowego: " + ex.getMessage(), ex);
        } finally {
            if (closeConnection) {
                connection.close();
            }
        }
    }

    // writeBarcodeFormat with its write errors as DatabaseException.
    static DataRecord saveBarcodeFormat(DataRecord format, DbConnection3 connection, String lastIdQuery,
            CurrencyWriteMode writeMode, boolean insertIdentities, boolean closeConnection) throws DatabaseException {
        try {
            // A DatabaseException from writeBarcodeFormat passes through unchanged; the other two
            // types are rewrapped with the same message.
            return writeBarcodeFormat(format, connection, lastIdQuery, writeMode, insertIdentities, closeConnection);
        } catch (ConfigException3 | DataWriteException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    // Deletes (deactivates) the format and returns its record as it now stands.
    static DataRecord deleteBarcodeFormat(ProductRef2 id, DbConnection3 connection, boolean closeConnection)
            throws DatabaseException {
        try {
            // Passing closeConnection false keeps the session open for the read that follows.
            deleteBarcodeFormatById(id, connection, false);
        } catch (DataWriteException ex) {
            // On failure the read that would close the session is skipped, so the session is
            // closed here when asked.
            if (closeConnection) {
                connection.close();
            }
            throw new DatabaseException(ex.getMessage(), ex);
        }
        // Returns the row as read after the update, normally with IsDeleted true; this read closes
        // the session when asked.
        return readBarcodeFormatById(id, connection, closeConnection);
    }

    private static boolean isNewer(Date stored, Date incoming) {
        // Strictly later only; a null on either side counts as not newer, so the caller goes on to
        // update.
        return stored != null && incoming != null && stored.after(incoming);
    }

    private static String insertSql(boolean withId, boolean keepCreation, boolean keepLastUpdate) {
        // Example: insertSql(true, true, false) puts BarcodeFormatId first and has ten
        // placeholders (the id, eight columns and Creation), with getDate() for LastUpdate.
        String sql = "INSERT INTO BarcodeFormat (" + (withId ? "BarcodeFormatId, " : "") + COLUMNS
                + ", Creation, LastUpdate) VALUES (" + (withId ? "?, " : "") + "?, ?, ?, ?, ?, ?, ?, ?, "
                + (keepCreation ? "?" : "getDate()") + ", " + (keepLastUpdate ? "?" : "getDate()") + ")";
        // SET IDENTITY_INSERT is a SQL Server statement that allows a value for an identity
        // column; ON, the insert and OFF are sent as one batch.
        return withId ? " SET IDENTITY_INSERT BarcodeFormat ON; " + sql + "; SET IDENTITY_INSERT BarcodeFormat OFF" : sql;
    }

    private static String updateSql(boolean keepLastUpdate) {
        // Eight column placeholders, then LastUpdate when kept, then the key; updateParams binds
        // in exactly this order.
        return "UPDATE BarcodeFormat SET Name = ?, Prefix = ?, NumberLength = ?, PluGroupIdentifier = ?,"
                + " PriceVerifier = ?, WeighedInterpretation = ?, WeighedPrecision = ?, IsActive = ?, LastUpdate = "
                + (keepLastUpdate ? "?" : "getDate()") + " WHERE BarcodeFormatId = ?";
    }

    // Parameters of insertSql: the key (when given), the columns, then the kept dates.
    private static ArrayList<QueryParam2> insertParams(DataRecord format, Integer key, boolean keepCreation,
            boolean keepLastUpdate) {
        ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
        // A null key means insertSql was built without the id placeholder, so the columns start at
        // 1.
        if (key != null) {
            params.add(DbConnectionFactory.intParam(1, key));
        }
        // addValues returns the next free position. Example: with a key the columns take 2 to 9
        // and Creation takes 10; without one they take 1 to 8 and Creation takes 9.
        int i = addValues(params, format, params.size() + 1);
        // These flags have to match the ones given to insertSql, or the placeholder and parameter
        // counts differ.
        if (keepCreation) {
            params.add(DbConnectionFactory.dateParam(i++, format.getDate("Creation")));
        }
        if (keepLastUpdate) {
            params.add(DbConnectionFactory.dateParam(i++, format.getDate("LastUpdate")));
        }
        return params;
    }

    // Parameters of updateSql: the columns, the kept LastUpdate, then the key.
    private static ArrayList<QueryParam2> updateParams(DataRecord format, Integer key, boolean keepLastUpdate) {
        ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
        // Example: the columns take 1 to 8, so the key is 9, or 10 when LastUpdate is kept at 9.
        int i = addValues(params, format, 1);
        if (keepLastUpdate) {
            params.add(DbConnectionFactory.dateParam(i++, format.getDate("LastUpdate")));
        }
        params.add(DbConnectionFactory.intParam(i, key));
        return params;
    }

    /**
     * Binds the eight values from position i in COLUMNS order and returns i + 8.
     */
    private static int addValues(ArrayList<QueryParam2> params, DataRecord format, int i) {
        params.add(DbConnectionFactory.stringParam(i++, format.getString("Name")));
        params.add(DbConnectionFactory.stringParam(i++, format.getString("Prefix")));
        params.add(DbConnectionFactory.intParam(i++, format.getInteger("NumberLength")));
        params.add(DbConnectionFactory.intParam(i++, format.getInteger("PluGroupIdentifier")));
        params.add(DbConnectionFactory.intParam(i++, Integer.valueOf(isTrue(format, "PriceVerifier") ? 1 : 0)));
        params.add(DbConnectionFactory.intParam(i++, format.getInteger("WeighedInterpretation")));
        params.add(DbConnectionFactory.intParam(i++, format.getInteger("WeighedPrecision")));
        // IsActive is the inverse: only a true IsDeleted stores 0, so a record without that field
        // is written as active.
        params.add(DbConnectionFactory.intParam(i++, Integer.valueOf(isTrue(format, "IsDeleted") ? 0 : 1)));
        return i;
    }

    private static boolean isTrue(DataRecord format, String field) {
        Boolean value = format.getBoolean(field);
        return value != null && value.booleanValue();
    }

    private static void rollback(DbConnection3 connection) {
        try {
            connection.rollback();
        } catch (Exception ignored) {
            // the cause of the failure is the one reported
        }
    }

    // One BarcodeFormat row to its record.
    static class FormatMapper implements QueryOptions {

        /**
         * FIELDS and TYPES are parallel arrays; index i is the field's position in both the
         * described map and the mapped row.
         */
        private static final String[] FIELDS = {"BarcodeFormatId", "IsDeleted", "Name", "Prefix", "NumberLength",
                "PluGroupIdentifier", "PriceVerifier", "WeighedInterpretation", "WeighedPrecision", "Creation",
                "LastUpdate"};
        private static final ValueType[] TYPES = {ValueType.IDENTIFIER, ValueType.BOOLEAN, ValueType.STRING,
                ValueType.STRING, ValueType.INTEGER, ValueType.INTEGER, ValueType.BOOLEAN, ValueType.INTEGER,
                ValueType.INTEGER, ValueType.DATE, ValueType.DATE};

        @Override
        public ColumnMap describeColumns(ColumnMap columns) {
            // The incoming columns are ignored; the record always has these eleven fields at
            // positions 0 to 10.
            ColumnMap result = RecordUtils.newColumnMap();
            for (int i = 0; i < FIELDS.length; i++) {
                result.put(FIELDS[i], new ColumnDef(i, TYPES[i]));
            }
            return result;
        }

        @Override
        public Object[] mapRow(ColumnMap columns, Object[] row) {
            Object[] result = new Object[FIELDS.length];
            for (int i = 0; i < FIELDS.length; i++) {
                // IsDeleted has no column of its own and is read from IsActive.
                String column = i == 1 ? "IsActive" : FIELDS[i];
                Object v = RowCopyMapper.value(columns, row, column);
                if (v != null && TYPES[i] == ValueType.IDENTIFIER) {
                    v = PremiumRegistry.getDialect().createIntIdentifier(RecordUtils.toInt(v));
                } else if (v != null && i == 1) {
                    // Example: IsActive 0 gives IsDeleted true and 1 gives false. This check comes
                    // before the BOOLEAN one because index 1 is also typed BOOLEAN and would
                    // otherwise not be inverted.
                    v = Boolean.valueOf(RecordUtils.toInt(v) == 0);
                } else if (v != null && TYPES[i] == ValueType.BOOLEAN) {
                    // For PriceVerifier, any non-zero value is true.
                    v = Boolean.valueOf(RecordUtils.toInt(v) != 0);
                } else if (v != null && TYPES[i] == ValueType.INTEGER) {
                    // Integers are normalised through toInt; strings and dates pass through as
                    // read, and nulls stay null.
                    v = Integer.valueOf(RecordUtils.toInt(v));
                }
                result[i] = v;
            }
            return result;
        }
    }
}
