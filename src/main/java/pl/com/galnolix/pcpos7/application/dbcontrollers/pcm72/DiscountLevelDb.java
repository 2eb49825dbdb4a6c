/*
 * Stores cash discount levels as rows of the key/value table Konfig under one ParGrupa. ParNazwa
 * is "Poziom" followed by the level number, and ParWartosc holds only the discount value. A
 * level's identifier equals its level number, so a level is always saved under the name built from
 * its number and no counter is needed. write validates the level number and checks for duplicates
 * inside a transaction before inserting or updating. The delete, read and list methods mirror
 * those used for card formats, working with the DiscountLevelRowMapper.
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
import unnamed.DataRecord;
import unnamed.ValueType;
import unnamed.RecordList;
import unnamed.IdentifierFactory;
import unnamed.AmountFactory;

class DiscountLevelDb {
    /**
     * Bound as ParGrupa in every statement, keeping discount levels apart from other Konfig
     * groups.
     */
    static private String discountGroup = "RabatyKasowe";
    static private String selectSql = "select * from Konfig where ParGrupa = ? and ParNazwa = ?";
    static private String insertSql = "insert into Konfig (ParGrupa, ParNazwa, ParWartosc) values (?, ?, ?)";
    static private String updateSql = "update Konfig set ParWartosc = ? where ParGrupa = ? and ParNazwa = ?";
    static private String deleteSql = "delete from Konfig where ParGrupa = ? and ParNazwa = ?";
    static private String deleteGroupSql = "delete from Konfig where ParGrupa = ? ";
    static private String selectGroupSql = "select * from Konfig where ParGrupa = ?";

    /**
     * Deletes the listed levels, or all levels except those listed when exclude is true, and
     * returns true when no exception occurs; a null exclude would fail on unboxing.
     */
    static boolean deleteGroupByIds(DbConnection3 connection, RecordList ids,
                                    Boolean exclude, IdentifierFactory resolver) throws DatabaseException {
        ArrayList args = DbConnectionFactory.newParams();
        try {
            if (ids.getElementType() != ValueType.IDENTIFIER) {
                throw new DatabaseException("Nieprawidłowy typ elementów tablicy, oczekiwany: UdrIdentifier, jest " + ids.getElementType());
            }
            // Nothing is deleted for an empty list without exclude, but the connection is still
            // released in finally.
            if (ids.size() == 0 && !exclude)
                return true;
            String sql = deleteGroupSql;
            // An empty list with exclude true deletes every discount level in the group.
            if (ids.size() == 0 && exclude) {
                sql += "";
            } else {
                if (exclude)
                    sql += " and ParNazwa not in (";
                else
                    sql += " and ParNazwa in (";
                for (int i = 0; i < ids.size(); ++i) {
                    ProductRef2 udrIdentifier = (ProductRef2) ids.get(i);
                    if (i > 0)
                        sql += ",";
                    // Names are written into the SQL text: identifiers 1 and 4 give "ParNazwa in
                    // ('Poziom1','Poziom4')".
                    sql += "'" + idToString(udrIdentifier, resolver) + "'";
                }
                sql += ")";
            }
            args.add(DbConnectionFactory.param(1, discountGroup));
            DbConnectionFactory.execute(connection, sql, args, "", true);
            return true;
        } catch (DbException e) {
            throw new DatabaseException("[TDbLibDiscountLevel::discountLevelDeleteGroupByIds]"
                    + " Błąd podczas grupowego usuwania poziomów rabatu", e);
        } catch (RecordException e) {
            throw new DatabaseException("[TDbLibDiscountLevel::discountLevelDeleteGroupByIds]"
                    + " Błąd podczas grupowego usuwania poziomów rabatu", e);
        } finally {
            connection.release();
        }
    }

    /**
     * Deletes a single level and returns its identifier with IsDeleted true, whether or not a row
     * existed.
     */
    static DataRecord deleteById(DbConnection3 connection, ProductRef2 udrIdentifier,
                                 IdentifierFactory resolver) throws DatabaseException {
        ArrayList args;
        DataMap udrResult;

        args = DbConnectionFactory.newParams();
        try {
            if (udrIdentifier.isNull()) {
                throw new DatabaseException("Usunięcie poziomu rabatu jest niemozliwe, identyfikator na wartość null");
            }
            args.add(DbConnectionFactory.param(1, discountGroup));
            args.add(DbConnectionFactory.param(2, idToString(udrIdentifier, resolver)));
            DbConnectionFactory.execute(connection, deleteSql, args, "", true);
            udrResult = new DataMap();
            udrResult.put("DiscountLevelId", udrIdentifier);
            udrResult.put("IsDeleted", new Boolean(true));
            return udrResult;
        } catch (DbException e) {
            throw new DatabaseException("[TDbLibDiscountLevel::discountLevelDeleteById]"
                    + " Błąd podczas usuwania poziomu rabatu o id = " + udrIdentifier.toString(),
                    e);
        } catch (RecordException e) {
            throw new DatabaseException("[TDbLibDiscountLevel::discountLevelDeleteById]"
                    + " Błąd podczas usuwania poziomu rabatu o id = " + udrIdentifier.toString(),
                    e);
        } finally {
            connection.release();
        }
    }

    /**
     * Reads one level or throws when its row is absent, so a non-null return always holds a stored
     * record; the connection is released in every case.
     */
    static DataRecord readById(DbConnection3 connection, ProductRef2 udrIdentifier,
                               IdentifierFactory resolver) throws DatabaseException {
        DataRecord udrCard = null;
        ArrayList args = DbConnectionFactory.newParams();
        try {
            if (udrIdentifier.isNull()) {
                throw new DatabaseException("Nieprawidłowa wartość identyfikatora: null");
            }
            args.add(DbConnectionFactory.param(1, discountGroup));
            args.add(DbConnectionFactory.param(2, idToString(udrIdentifier, resolver)));

            udrCard = DbConnectionFactory.querySingle(
                    connection,
                    selectSql,
                    args,
                    new DiscountLevelRowMapper(resolver),
                    true);
            // querySingle returns null when no row matches, and this method turns that into an
            // error rather than a null result.
            if (udrCard == null) {
                throw new DatabaseException("Poziom rabatu o id ="
                        + udrIdentifier.toString() + " nie został znaleziony w bazie");
            }
        } catch (DbException e) {
            throw new DatabaseException("[TDbLibDiscountLevel::discountLevelReadById]"
                    + " Błąd podczas odczytu poziomu rabatu o id="
                    + udrIdentifier.toString(), e);
        } catch (RecordException e) {
            throw new DatabaseException("[TDbLibDiscountLevel::discountLevelReadById]"
                    + " Błąd podczas odczytu poziomu rabatu o id="
                    + udrIdentifier.toString(), e);
        } finally {
            connection.release();
        }
        return udrCard;
    }

    /**
     * On success the connection is left open with the returned cursor; it is released here only if
     * the query throws.
     */
    static RecordCursor readListForBuffer(DbConnection3 connection,
                                          IdentifierFactory resolver) throws DatabaseException {
        RecordCursor udrCursor = null;
        ArrayList args = DbConnectionFactory.newParams();

        args.add(DbConnectionFactory.param(1, discountGroup));
        try {
            return DbConnectionFactory.query(
                    connection,
                    selectGroupSql,
                    args,
                    new DiscountLevelRowMapper(resolver),
                    true);
        } catch (DbException e) {
            connection.release();
            throw new DatabaseException("[TDbLibDiscountLevel::discountLevelReadListForBuffer]"
                    + " Błąd podczas odczytu listy poziomów rabatu", e);
        }
    }

    /**
     * Saves a level after checking two rules: a new level may not reuse an existing number, and an
     * existing level may not change its number. Because the identifier equals the level number, an
     * insert keeps the number as the identifier.
     */
    static DataRecord write(DbConnection3 connection, DataRecord udrCard,
                            IdentifierFactory resolver) throws DatabaseException {
        ArrayList args = DbConnectionFactory.newParams();
        DataRecord udrSaved = null;
        ProductRef2 udrIdentifierByNumber;
        try {
            try {
                // Unboxes LevelNumber before any transaction starts. Only the range 0 to 9 is
                // allowed because parseNumber and parseId read a single digit after "Poziom".
                int lev = udrCard.getInteger("LevelNumber");
                if (lev < 0 || lev > 9) {
                    throw new DatabaseException("Numery poziomów rabatowych muszą być z przedziału: 0 - 9");
                }
                connection.beginTransaction();
                ProductRef2 udrIdentifier = udrCard.getRef("DiscountLevelId");
                // The lookup by number runs inside the transaction, so the duplicate check and the
                // following insert see the same state.
                udrIdentifierByNumber = findIdByNumber(connection, udrCard.getInteger("LevelNumber").intValue(), resolver);
                // Jeżeli id jest null to INSERT
                if (udrIdentifier.isNull()) {
                    // A null identifier with a stored row under the same number means the level
                    // already exists, so the save is rolled back and rejected.
                    if (!udrIdentifierByNumber.isNull()) {
                        connection.rollback();
                        throw new DatabaseException("Poziom rabatowy o tym numerze istnieje już w bazie");
                    }
                    udrSaved = null;
                }
                // Dla != null wyszukujemy rekord o podanym numerze
                else {
                    final int levelNumber = udrCard.getInteger("LevelNumber");
                    // The identifier's name reduced to its digit must equal LevelNumber. For
                    // example, identifier 3 with LevelNumber 5 gives 3 != 5 and is refused.
                    if (parseNumber(idToString(udrIdentifier, resolver)) != levelNumber) {
                        connection.rollback();
                        throw new DatabaseException("Nie można zmienić numeru poziomu rabatowego");
                    }
                    args.add(DbConnectionFactory.param(1, discountGroup));
                    args.add(DbConnectionFactory.param(2, idToString(udrIdentifier, resolver)));
                    udrSaved = DbConnectionFactory.querySingle(
                            connection,
                            selectSql,
                            args,
                            new DiscountLevelRowMapper(resolver),
                            false);
                }

                // A non-null identifier with no stored row is inserted under its LevelNumber,
                // which equals that identifier after the check above.
                if (udrSaved == null) {
                    udrIdentifier = generateNewId(connection, udrCard, resolver);
                } else {
                    // Dla != null robimy UPDATE
                    update(connection, udrIdentifier, udrCard, resolver);
                }

                DataMap udrResult;
                udrResult = new DataMap();
                // The result repeats the saved LevelNumber and DiscountValue instead of reading
                // the row back.
                udrResult.put("DiscountLevelId", udrIdentifier);
                udrResult.put("IsDeleted", new Boolean(false));
                udrResult.put("IsReadOnly", new Boolean(false));
                udrResult.put("LevelNumber", udrCard.getInteger("LevelNumber"));
                udrResult.put("DiscountValue", udrCard.getDecimal("DiscountValue"));

                // Commit before release keeps the change; DbException or RecordException lead to
                // rollback instead.
                connection.commit();
                connection.release();
                return udrResult;
            } catch (DbException e) {
                connection.rollback();
                throw new DatabaseException("[TDbLibDiscountLevel::discountLevelWrite]"
                        + " Błąd podczas zapisu poziomu rabatu", e);
            } catch (RecordException e) {
                connection.rollback();
                throw new DatabaseException("[TDbLibDiscountLevel::discountLevelWrite]"
                        + " Błąd podczas zapisu poziomu rabatu", e);
            } finally {
                connection.release();
            }
        } catch (ConnectionException2 e) {
            throw new DatabaseException("[TDbLibDiscountLevel::discountLevelWrite]"
                    + " Błąd podczas zapisu poziomu rabatu", e);
        } catch (ConnectionException e) {
            throw new DatabaseException("[TDbLibDiscountLevel::discountLevelWrite]"
                    + " Błąd podczas zapisu poziomu rabatu", e);
        } catch (SQLException e) {
            throw new DatabaseException("[TDbLibDiscountLevel::discountLevelWrite]"
                    + " Błąd podczas zapisu poziomu rabatu", e);
        }
    }

    /**
     * Inserts a row named after LevelNumber and returns the identifier parsed back from that name.
     * For example, level 4 is stored as "Poziom4" and returns identifier 4.
     */
    private static ProductRef2 generateNewId(DbConnection3 connection,
                                             DataRecord udrCard,
                                             IdentifierFactory resolver) throws DbException, RecordException {
        ProductRef2 generatedId;
        ArrayList args;
        int levelNumber;
        String fingerprint;
        args = DbConnectionFactory.newParams();

        levelNumber = udrCard.getInteger("LevelNumber");
        args.clear();
        args.add(DbConnectionFactory.param(1, discountGroup));
        args.add(DbConnectionFactory.param(2, numberToString(levelNumber)));
        fingerprint = toFingerprint(udrCard);
        args.add(DbConnectionFactory.param(3, fingerprint));
        DbConnectionFactory.execute(connection, insertSql, args, "", false);

        // The identifier is taken from the name just inserted, so it always agrees with the stored
        // ParNazwa.
        generatedId = parseId(numberToString(levelNumber), resolver);
        return generatedId;
    }

    /**
     * Replaces the discount value of the row named after the identifier; the name itself is left
     * unchanged.
     */
    private static void update(DbConnection3 connection, ProductRef2 udrIdentifier,
                               DataRecord udrCard, IdentifierFactory resolver) throws DbException {
        String sql = updateSql;
        String fingerprint;
        ArrayList args;
        args = DbConnectionFactory.newParams();

        fingerprint = toFingerprint(udrCard);
        args.add(DbConnectionFactory.param(1, fingerprint));
        args.add(DbConnectionFactory.param(2, discountGroup));
        args.add(DbConnectionFactory.param(3, idToString(udrIdentifier, resolver)));
        DbConnectionFactory.execute(connection, sql, args, "", false);
    }

    /**
     * Returns the identifier of the stored level with the given number, or a null identifier when
     * there is none. Unlike the public methods, it does not release the connection, because write
     * still needs it.
     */
    private static ProductRef2 findIdByNumber(DbConnection3 connection,
                                              int levelNumber,
                                              IdentifierFactory resolver) throws DatabaseException {
        ArrayList args = DbConnectionFactory.newParams();
        try {
            args.add(DbConnectionFactory.param(1, discountGroup));
            args.add(DbConnectionFactory.param(2, numberToString(levelNumber)));

            DataRecord udrCard = DbConnectionFactory.querySingle(
                    connection,
                    selectSql,
                    args,
                    new DiscountLevelRowMapper(resolver),
                    false);
            // A missing row is reported as a null identifier rather than null, so write can test
            // it with isNull.
            if (udrCard == null) {
                return resolver.createNullIdentifier();
            } else {
                return udrCard.getRef("DiscountLevelId");
            }
        } catch (DbException e) {
            throw new DatabaseException("[TDbLibDiscountLevel::discountLevelReadById]"
                    + " Błąd podczas odczytu poziomu rabatu o numerze="
                    + levelNumber, e);
        } catch (RecordException e) {
            throw new DatabaseException("[TDbLibDiscountLevel::discountLevelReadById]"
                    + " Błąd podczas odczytu poziomu rabatu o numerze="
                    + levelNumber, e);
        }
    }

    /**
     * ParWartosc for a level holds only the DiscountValue converted to text by AmountFactory; the
     * level number is not repeated there because ParNazwa already encodes it.
     */
    private static String toFingerprint(DataRecord udrCard) {
        return AmountFactory.of(udrCard.getDecimal("DiscountValue")).setScale(2).format(10);
    }

    /**
     * Unlike card formats, no offset is added: identifier 3 becomes "Poziom3".
     */
    private static String idToString(ProductRef2 udrIdentifier,
                                     IdentifierFactory resolver) {
        int intNumber = resolver.getIntValue(udrIdentifier);
        return "Poziom" + new Integer(intNumber).toString();
    }

    /**
     * Builds the same name from a plain level number, so numberToString(n) matches idToString for
     * an identifier with value n.
     */
    private static String numberToString(int levelNumber) {
        return "Poziom" + new Integer(levelNumber).toString();
    }

    private static ProductRef2 parseId(String paramName,
                                       IdentifierFactory resolver) throws RecordException {
        try {
            // "Poziom" has six characters, so index 6 is the first digit and only that one digit
            // is read: "Poziom7" gives 7.
            final int id = new Integer(paramName.substring(6, 7)).intValue();
            return resolver.createIntIdentifier(id);
        } catch (NumberFormatException e) {
            throw new RecordException(e.getMessage());
        }
    }

    /**
     * Reads the same single digit as parseId and returns it as an int. A non-digit there becomes a
     * RecordException, which write turns into a rolled-back DatabaseException.
     */
    private static int parseNumber(String paramName) throws RecordException {
        try {
            return new Integer(paramName.substring(6, 7)).intValue();
        } catch (NumberFormatException e) {
            throw new RecordException(e.getMessage());
        }
    }
}
