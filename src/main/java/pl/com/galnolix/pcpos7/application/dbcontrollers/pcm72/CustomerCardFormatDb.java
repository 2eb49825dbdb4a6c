/*
 * Stores customer card formats as rows of the key/value table Konfig under one ParGrupa. In each
 * row, ParNazwa holds the identifier plus 1000 as text, and ParWartosc packs all card fields into
 * one labelled string. write runs inside a transaction: it looks up the row for the given
 * identifier, then updates it or inserts a new row under the next free number. deleteById and
 * deleteGroupByIds remove rows, and readListForBuffer returns a cursor over the whole group mapped
 * by CustomerCardFormatRowMapper. The delete methods and write release the given connection in a
 * finally block, while readListForBuffer releases it only when the query fails.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.DatabaseException;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DbConnectionFactory;
import unnamed.DataMap;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.ValueType;
import unnamed.RecordList;
import unnamed.IdentifierFactory;

class CustomerCardFormatDb {
    /**
     * Value bound to the ParGrupa parameter of every statement here, so all card formats share one
     * group in Konfig.
     */
    static private String configGroup = "PosCustomerCardFormat";
    static private String selectSql = "select * from Konfig where ParGrupa = ? and ParNazwa = ?";
    static private String insertSql = "insert into Konfig (ParGrupa, ParNazwa, ParWartosc) values (?, ?, ?)";
    static private String updateSql = "update Konfig set ParWartosc = ? where ParGrupa = ? and ParNazwa = ?";
    static private String deleteSql = "delete from Konfig where ParGrupa = ? and ParNazwa = ?";
    static private String deleteGroupSql = "delete from Konfig where ParGrupa = ? ";
    static private String selectGroupSql = "select * from Konfig where ParGrupa = ?";
    /**
     * Sorting names in descending order puts the highest stored number first, which generateNewId
     * reads as the last number used; names built by numberToString are four digits for identifiers
     * 0 to 8999, so text order matches numeric order there.
     */
    static private String selectNamesSql = "select ParNazwa from Konfig where ParGrupa = ? order by ParNazwa desc";

    /**
     * Deletes the listed formats, or every format except the listed ones when exclude is true, and
     * returns true whenever it finishes without throwing; exclude is unboxed, so it must not be
     * null.
     */
    static boolean deleteGroupByIds(DbConnection3 connection, RecordList ids,
                                    Boolean exclude, IdentifierFactory resolver) throws DatabaseException {
        ArrayList args = DbConnectionFactory.newParams();
        try {
            if (ids.getElementType() != ValueType.IDENTIFIER) {
                throw new DatabaseException("Nieprawidłowy typ elementów tablicy, oczekiwany: UdrIdentifier, jest " + ids.getElementType());
            }
            // An empty list with exclude false matches nothing, so no statement runs; the finally
            // block still releases the connection.
            if (ids.size() == 0 && !exclude)
                return true;
            String sql = deleteGroupSql;
            // An empty list with exclude true keeps the plain group delete, which removes every
            // card format.
            if (ids.size() == 0 && exclude) {
                sql += "";
            } else {
                if (exclude)
                    sql += " and ParNazwa not in (";
                else
                    sql += " and ParNazwa in (";
                // Builds the in-list from literal names. For example, identifiers 2 and 5 with
                // exclude false give "... and ParNazwa in ('1002','1005')".
                for (int i = 0; i < ids.size(); ++i) {
                    ProductRef2 udrIdentifier = (ProductRef2) ids.get(i);
                    if (i > 0)
                        sql += ",";
                    // Each element is cast to ProductRef2, which the IDENTIFIER element-type check
                    // above is meant to allow.
                    sql += "'" + idToString(udrIdentifier, resolver) + "'";
                }
                sql += ")";
            }
            // Only the group is bound as a parameter; the names are already written into the SQL
            // text.
            args.add(DbConnectionFactory.param(1, configGroup));
            DbConnectionFactory.execute(connection, sql, args, "", true);
            return true;
        } catch (DbException e) {
            throw new DatabaseException("[TDbLibCustomerCardFormat::customerCardDeleteGroupByIds]"
                    + " Błąd podczas grupowego usuwania formatów kart klienta", e);
        } catch (RecordException e) {
            throw new DatabaseException("[TDbLibCustomerCardFormat::customerCardDeleteGroupByIds]"
                    + " Błąd podczas grupowego usuwania formatów kart klienta", e);
        } finally {
            // Runs on success, on the early return and on failure, so callers must not use the
            // connection afterwards.
            connection.release();
        }
    }

    /**
     * Deletes one format by identifier and returns a map holding that identifier with IsDeleted
     * set to true. The map is returned even when no row matched, because the execute result is not
     * checked.
     */
    static DataRecord deleteById(DbConnection3 connection, ProductRef2 udrIdentifier,
                                 IdentifierFactory resolver) throws DatabaseException {
        ArrayList args = DbConnectionFactory.newParams();
        try {
            DataMap udrResult;
            // A null identifier has no ParNazwa to match, so the call fails before any statement
            // runs.
            if (udrIdentifier.isNull())
                throw new DatabaseException("Usunięcie formatu kart klienta jest niemozliwe, identyfikator na wartość null");
            args.add(DbConnectionFactory.param(1, configGroup));
            args.add(DbConnectionFactory.param(2, idToString(udrIdentifier, resolver)));
            DbConnectionFactory.execute(connection, deleteSql, args, "", true);
            udrResult = new DataMap();
            udrResult.put("CustomerCardFormatId", udrIdentifier);
            udrResult.put("IsDeleted", new Boolean(true));
            return udrResult;
        } catch (DbException e) {
            throw new DatabaseException("[TDbLibCustomerCardFormat::customerCardFormatDeleteById]"
                    + " Błąd podczas usuwania formatu karty klienta o id = " + udrIdentifier.toString(),
                    e);
        } catch (RecordException e) {
            throw new DatabaseException("[TDbLibCustomerCardFormat::customerCardFormatDeleteById]"
                    + " Błąd podczas usuwania formatu karty klienta o id = " + udrIdentifier.toString(),
                    e);
        } finally {
            connection.release();
        }
    }

    /**
     * The connection stays open after a successful query, since the returned cursor is handed back
     * to the caller; it is released here only when the query throws.
     */
    static RecordCursor readListForBuffer(DbConnection3 connection,
                                          IdentifierFactory resolver) throws DatabaseException {
        RecordCursor udrCursor = null;
        ArrayList args = DbConnectionFactory.newParams();

        args.add(DbConnectionFactory.param(1, configGroup));
        try {
            return DbConnectionFactory.query(
                    connection,
                    selectGroupSql,
                    args,
                    new CustomerCardFormatRowMapper(resolver),
                    true);
        } catch (DbException e) {
            connection.release();
            throw new DatabaseException("[TDbLibCustomerCardFormat::customerCardFormatReadListForBuffer]"
                    + " Błąd podczas odczytu listy formatów kart klienta", e);
        }
    }

    /**
     * Saves one card format. A null CustomerCardFormatId, or one with no stored row, leads to an
     * insert under a newly numbered name; an existing row is overwritten. The returned map holds
     * the resulting identifier, the card's own fields and IsDeleted/IsReadOnly set to false.
     */
    static DataRecord write(DbConnection3 connection, DataRecord udrCard,
                            IdentifierFactory resolver) throws DatabaseException {
        ArrayList args = DbConnectionFactory.newParams();
        DataRecord udrSaved = null;
        try {
            try {
                connection.beginTransaction();
                ProductRef2 udrIdentifier = udrCard.getRef("CustomerCardFormatId");
                // Jeżeli id jest null to INSERT
                if (udrIdentifier.isNull()) {
                    // Leaving udrSaved null sends the flow into generateNewId below.
                    udrSaved = null;
                }
                // Dla != null wyszukujemy rekord o podanym numerze
                else {
                    args.add(DbConnectionFactory.param(1, configGroup));
                    args.add(DbConnectionFactory.param(2, idToString(udrIdentifier, resolver)));
                    udrSaved = DbConnectionFactory.querySingle(
                            connection,
                            selectSql,
                            args,
                            new CustomerCardFormatRowMapper(resolver),
                            false);
                }

                // A non-null identifier whose row is missing also lands here, so the card gets a
                // new identifier rather than the one it carried.
                if (udrSaved == null) {
                    udrIdentifier = generateNewId(connection, udrCard, resolver);
                } else {
                    // Dla != null robimy UPDATE
                    update(connection, udrIdentifier, udrCard, resolver);
                }

                // The result echoes the input fields rather than re-reading the saved row.
                DataMap udrResult = new DataMap();
                udrResult.put("CustomerCardFormatId", udrIdentifier);
                udrResult.put("IsDeleted", new Boolean(false));
                udrResult.put("IsReadOnly", new Boolean(false));
                udrResult.put("Name", udrCard.getString("Name"));
                udrResult.put("Mask", udrCard.getString("Mask"));
                udrResult.put("Code", udrCard.getString("Code"));
                udrResult.put("Discount", udrCard.getString("Discount"));
                udrResult.put("Prefix", udrCard.getString("Prefix"));
                udrResult.put("Date", udrCard.getString("Date"));
                udrResult.put("CodeType", udrCard.getInteger("CodeType"));
                udrResult.put("Control", udrCard.getString("Control"));

                // Commit comes before release so that the insert or update is kept; any
                // DbException or RecordException on the way rolls the whole save back.
                connection.commit();
                connection.release();
                return udrResult;
            } catch (DbException e) {
                connection.rollback();
                throw new DatabaseException("[TDbLibCustomerCardFormat::customerCardFormatWrite]"
                        + " Błąd podczas zapisu formatu karty klienta", e);
            } catch (RecordException e) {
                connection.rollback();
                throw new DatabaseException("[TDbLibCustomerCardFormat::customerCardFormatWrite]"
                        + " Błąd podczas zapisu formatu karty klienta", e);
            } finally {
                connection.release();
            }
        } catch (ConnectionException2 e) {
            throw new DatabaseException("[TDbLibCustomerCardFormat::customerCardFormatWrite]"
                    + " Błąd podczas zapisu formatu karty klienta", e);
        } catch (ConnectionException e) {
            throw new DatabaseException("[TDbLibCustomerCardFormat::customerCardFormatWrite]"
                    + " Błąd podczas zapisu formatu karty klienta", e);
        } catch (SQLException e) {
            throw new DatabaseException("[TDbLibCustomerCardFormat::customerCardFormatWrite]"
                    + " Błąd podczas zapisu formatu karty klienta", e);
        }
    }

    /**
     * Inserts the card under the number after the highest existing one and returns the matching
     * identifier. It must run inside write's transaction, because reading the last name and
     * inserting the next are two separate statements.
     */
    private static ProductRef2 generateNewId(DbConnection3 connection,
                                             DataRecord udrCard,
                                             IdentifierFactory resolver) throws DbException {
        ProductRef2 generatedId;
        String forParNazwa;
        String fingerprint;
        int parNumber;
        ArrayList args;
        DataRecord udrLast = null;
        args = DbConnectionFactory.newParams();

        args.add(DbConnectionFactory.param(1, configGroup));
        udrLast = DbConnectionFactory.querySingle(
                connection,
                selectNamesSql,
                args,
                (QueryOptions) null, false);
        // With no rows, "999" is the starting point. parseNumber gives -1, the increment gives 0,
        // and the first card is stored as "1000" with identifier 0; the next one reads "1000" and
        // becomes "1001", identifier 1.
        forParNazwa = "999";
        if (udrLast != null) {
            forParNazwa = udrLast.getString("ParNazwa");
            if (forParNazwa == null)
                forParNazwa = "999";
        }
        // The stored name must be numeric text, or the Integer constructor throws
        // NumberFormatException, which is not caught here.
        parNumber = parseNumber(forParNazwa);
        parNumber++;
        forParNazwa = numberToString(parNumber);
        args.clear();
        args.add(DbConnectionFactory.param(1, configGroup));
        args.add(DbConnectionFactory.param(2, forParNazwa));
        fingerprint = toFingerprint(udrCard);
        args.add(DbConnectionFactory.param(3, fingerprint));
        // The final false argument differs from the true passed in the delete methods, which call
        // execute outside a transaction.
        DbConnectionFactory.execute(connection, insertSql, args, "", false);

        // Converts the new name back, so "1001" yields the identifier with int value 1.
        generatedId = parseId(forParNazwa, resolver);
        return generatedId;
    }

    /**
     * Overwrites ParWartosc of the row whose name matches the identifier; the group and name stay
     * as they are.
     */
    private static void update(DbConnection3 connection, ProductRef2 udrIdentifier,
                               DataRecord udrCard, IdentifierFactory resolver) throws DbException {
        String sql = updateSql;
        String fingerprint;
        ArrayList args;
        args = DbConnectionFactory.newParams();

        fingerprint = toFingerprint(udrCard);
        args.add(DbConnectionFactory.param(1, fingerprint));
        args.add(DbConnectionFactory.param(2, configGroup));
        args.add(DbConnectionFactory.param(3, idToString(udrIdentifier, resolver)));
        DbConnectionFactory.execute(connection, sql, args, "", false);
    }

    /**
     * Packs the card into one string with fields tagged A to H and separated by "|". For example,
     * it gives "A:Gold|B:...|G:2|H:..." for a card named Gold with CodeType 2.
     */
    private static String toFingerprint(DataRecord udrCard) {
        String fingerprint = "";
        String stxName = udrCard.getString("Name");
        // A Name longer than 60 characters keeps only its first 59.
        if (stxName.length() > 60)
            stxName = stxName.substring(0, 60 - 1);
        fingerprint += "A:" + stxName + "|";
        fingerprint += "B:" + udrCard.getString("Mask") + "|";
        fingerprint += "C:" + udrCard.getString("Code") + "|";
        fingerprint += "D:" + udrCard.getString("Discount") + "|";
        fingerprint += "E:" + udrCard.getString("Prefix") + "|";
        fingerprint += "F:" + udrCard.getString("Date") + "|";
        // CodeType is dereferenced, so a null CodeType throws NullPointerException.
        fingerprint += "G:" + udrCard.getInteger("CodeType").toString() + "|";
        fingerprint += "H:" + udrCard.getString("Control");
        return fingerprint;
    }

    /**
     * ParNazwa for an identifier is its int value plus 1000, so identifier 5 is stored as "1005".
     */
    private static String idToString(ProductRef2 udrIdentifier,
                                     IdentifierFactory resolver) {

        int intNumber = resolver.getIntValue(udrIdentifier);
        intNumber = intNumber + 1000;
        return new Integer(intNumber).toString();
    }

    /**
     * Same 1000 offset as idToString, for a plain number such as the one generateNewId computes.
     */
    private static String numberToString(int number) {
        number = number + 1000;
        return new Integer(number).toString();
    }

    /**
     * Inverse of idToString: "1005" becomes the identifier with int value 5.
     */
    private static ProductRef2 parseId(String paramName,
                                       IdentifierFactory resolver) {
        int id = new Integer(paramName).intValue();
        id = id - 1000;
        return resolver.createIntIdentifier(id);
    }

    /**
     * Inverse of numberToString: "1000" gives 0, and the fallback "999" gives -1.
     */
    private static int parseNumber(String paramName) {
        int id = new Integer(paramName).intValue();
        id = id - 1000;
        return id;
    }
}
