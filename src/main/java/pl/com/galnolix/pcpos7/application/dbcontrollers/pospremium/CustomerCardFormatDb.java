/*
 * Reads and writes rows of the CustomerCardFormat table over a DbConnection3 session. The private
 * sql* builders return statement text, and toParameters binds the eight shared fields at positions
 * 1–8. Each write path then appends status, timestamp or id parameters at positions 9 and up, in
 * the order its statement expects. Reads wrap rows with CardFormatLayout, so callers see client
 * field names. Deletion only clears isActive and refreshes LastUpdate. Most public methods take
 * closeSession and close the session in a finally block.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;

import pl.com.galnolix.pos72db.CurrencyWriteMode;
import unnamed.DatabaseException;
import unnamed.ProcessException2;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.QueryParam2;
import unnamed.DbConnectionFactory;
import unnamed.NamedQueryParams;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.ValueType;
import unnamed.RecordList;
import unnamed.IdentifierFactory;
import unnamed.DatePeriod;

public class CustomerCardFormatDb {

  /**
   * Deletes by marking the row inactive and stamping LastUpdate, so the row stays visible to the
   * LastUpdate-based sync queries.
   */
  private static String sqlDeactivateById() {
    return "UPDATE CustomerCardFormat SET isActive=0, LastUpdate=getdate()  WHERE  CardFormatId = ? ";
  }

  private static String sqlSelectById() {
    return "SELECT * FROM CustomerCardFormat WHERE CardFormatId= ? ";
  }

  private static String sqlSelectAll() {
    return "SELECT * FROM  CustomerCardFormat";
  }

  private static String sqlSelectActive() {
    // Restricts the full select to rows with isActive = 1; readList uses this, while the export
    // and since-update reads also see inactive rows.
    return sqlSelectAll() + " Where isActive =1 ";
  }

  private static String sqlInsert() {
    // The server stamps Creation and LastUpdate through getdate(), and isActive is forced to 1, so
    // only the eight toParameters values are bound.
    return "INSERT INTO CustomerCardFormat ( Name, Mask, CustomerCode, Discount, Prefix, ExpireDate, CodeType, ControlDigit, Creation, LastUpdate,  isActive) VALUES (?,?,?,?,?,?,?,?, getdate(), getdate(),  1 ) ";
  }

  private static String sqlInsertWithExternalId() {
    // The same as sqlInsert with a ninth placeholder for Externalid, which writeExternal fills
    // from CardFormatExtId.
    return "INSERT INTO CustomerCardFormat ( Name, Mask, CustomerCode, Discount, Prefix, ExpireDate, CodeType, ControlDigit, Creation, LastUpdate,  isActive , Externalid) VALUES (?,?,?,?,?,?,?,?, getdate(), getdate(),  1 ,?) ";
  }

  /**
   * Placeholder 9 is Creation in both forms. After regeneration, 10 is the incoming LastUpdate and
   * 11 is isActive; otherwise the server stamps LastUpdate and 10 is isActive. writeFormat must
   * append its parameters in exactly this order.
   */
  private static String sqlInsertSync(boolean afterRegeneration) {
    if (afterRegeneration) {
      return "INSERT INTO CustomerCardFormat ( Name, Mask, CustomerCode, Discount, Prefix, ExpireDate, CodeType, ControlDigit, Creation, LastUpdate ,isActive) VALUES (?,?,?,?,?,?,?,?, ?, ?, ?) ";
    } else {
      return "INSERT INTO CustomerCardFormat ( Name, Mask, CustomerCode, Discount, Prefix, ExpireDate, CodeType, ControlDigit, Creation, LastUpdate ,isActive) VALUES (?,?,?,?,?,?,?,?, ?, getDate(), ?) ";
    }
  }

  private static String sqlInsertWithId() {
    // Placeholder 9 is isActive and 10 is CardFormatId, the same layout as sqlUpdateById, so
    // writeFormat can feed either statement from one parameter list.
    return "INSERT INTO CustomerCardFormat ( Name, Mask, CustomerCode, Discount, Prefix, ExpireDate, CodeType, ControlDigit, isActive, CardFormatId , Creation, LastUpdate ) VALUES (?,?,?,?,?,?,?,?,?,?, getdate(), getdate()) ";
  }

  private static String sqlUpdateById() {
    return "UPDATE CustomerCardFormat SET Name=?,Mask=?,CustomerCode=?,Discount=?,Prefix=?,ExpireDate=?,CodeType=?,ControlDigit=?, isActive= ?, LastUpdate= getdate() WHERE CardFormatId = ? ";
  }

  private static String sqlUpdateByExternalId() {
    // Matches on ExternalId (placeholder 9) and leaves isActive unchanged, so an update through
    // this path never reactivates or deactivates a row.
    return "UPDATE CustomerCardFormat SET Name=?,Mask=?,CustomerCode=?,Discount=?,Prefix=?,ExpireDate=?,CodeType=?,ControlDigit=?,  LastUpdate= getdate() WHERE ExternalId = ? ";
  }

  /**
   * With afterRegeneration, placeholders are 9 LastUpdate, 10 isActive and 11 CardFormatId.
   * Without it, the server stamps LastUpdate, and 9 is isActive and 10 is CardFormatId.
   */
  private static String sqlUpdateSync(boolean afterRegeneration) {
    if (afterRegeneration) {
      return "UPDATE CustomerCardFormat SET Name=?,Mask=?,CustomerCode=?,Discount=?,Prefix=?,ExpireDate=?,CodeType=?,ControlDigit=?, LastUpdate=?, isActive= ? WHERE CardFormatId = ? ";
    } else {
      return "UPDATE CustomerCardFormat SET Name=?,Mask=?,CustomerCode=?,Discount=?,Prefix=?,ExpireDate=?,CodeType=?,ControlDigit=?, LastUpdate=getDate(), isActive= ? WHERE CardFormatId = ? ";
    }
  }

  private static String sqlCountSinceUpdate() {
    // The count is aliased Ile, and countSinceLastUpdate reads that column back under the name
    // Count.
    return "Select Count(*) as Ile From CustomerCardFormat Where LastUpdate>=?";
  }

  private static String sqlSelectSinceUpdate() {
    return sqlSelectAll() + " WHERE LastUpdate>=?";
  }

  /**
   * Translates client field names to the shared column order Name, Mask, CustomerCode, Discount,
   * Prefix, ExpireDate, CodeType, ControlDigit, which matches the first eight placeholders of
   * every insert and update here. Only CodeType is bound as an Integer; the rest are bound as
   * strings.
   */
  private static ArrayList<QueryParam2> toParameters(DataRecord row) {
    ArrayList<QueryParam2> params = new ArrayList<>();
    params.add(DbConnectionFactory.param(1, row.getString("Name")));
    params.add(DbConnectionFactory.param(2, row.getString("Mask")));
    params.add(DbConnectionFactory.param(3, row.getString("Code")));
    params.add(DbConnectionFactory.param(4, row.getString("Discount")));
    params.add(DbConnectionFactory.param(5, row.getString("Prefix")));
    params.add(DbConnectionFactory.param(6, row.getString("Date")));
    params.add(DbConnectionFactory.param(7, row.getInteger("CodeType")));
    params.add(DbConnectionFactory.param(8, row.getString("Control")));
    return params;
  }

  /**
   * Returns every row with LastUpdate at or after since, inactive ones included, mapped without
   * ExternalId. query is told not to close the session itself; when closeSession is true, the
   * finally block closes it after query returns.
   */
  public static RecordCursor readListSince(DbConnection3 session, DatePeriod since, IdentifierFactory idmap, boolean closeSession) throws DatabaseException {
    try {
      ArrayList<QueryParam2> params = new ArrayList<>();
      params.add(DbConnectionFactory.param(1, since));
      return DbConnectionFactory.query(session, sqlSelectSinceUpdate(), params, new CardFormatLayout(false, idmap), false);
    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    } finally {
      if (closeSession) {
        session.close();
      }
    }
  }

  /**
   * Counts rows touched since the given date, deleted ones included. Both RecordException and
   * DbException become a DatabaseException that carries the session description but not the
   * original cause.
   */
  static int countSinceLastUpdate(DbConnection3 session, DatePeriod since, boolean closeSession) throws DatabaseException {
    String dbg = session.getDescription();
    try {
      return DbConnectionFactory.querySingle(session, sqlCountSinceUpdate(), DbConnectionFactory.dateParams(since), DbConnectionFactory.columnMapping("Count", "Ile"), "", false).getInteger("Count");
    } catch (RecordException e1) {
      throw new DatabaseException("[TDbLibDiscount:discountLevelCountSinceLastUpdate]" + dbg + "Wystąpił błąd przy odczycie ilości poziomow rabatow w bazie");
    } catch (DbException e2) {
      throw new DatabaseException("[TDbLibDiscount:discountLevelCountSinceLastUpdate]" + dbg + "Wystąpił błąd przy odczycie ilości poziomów rabatów w bazie");
    } finally {
      if (closeSession) {
        session.close();
      }
    }
  }

  /**
   * Soft-deletes a single row and returns a small record with the id and IsDeleted true for the
   * caller. It never closes the session.
   */
  public static DataRecord deleteFormat(DbConnection3 session, ProductRef2 formatId) throws DatabaseException {
    if (formatId.isNull()) {
      throw new DatabaseException("Usunięcie formatu karty jest niemozliwe, identyfikator na wartość null");
    }

    try {
      DbConnectionFactory.execute(session, sqlDeactivateById(), DbConnectionFactory.idParams(formatId, PremiumRegistry.getDialect()), "", false);
      DataMap result = new DataMap();
      result.put("CardFormatId", formatId);
      result.put("IsDeleted", new Boolean(true));
      return result;
    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    }
  }

  /**
   * Loads one format and throws when no row matches, so a non-null result is guaranteed.
   * closeSession is handed to querySingle. writeFormat uses this form to compare LastUpdate values
   * during regeneration.
   */
  public static DataRecord existsById(DbConnection3 session, ProductRef2 formatId, IdentifierFactory idmap, boolean closeSession) throws DatabaseException {
    DataRecord result = null;

    if (formatId.isNull()) {
      throw new DatabaseException("Nieprawidłowa wartość identyfikatora: null");
    }

    try {
      result = DbConnectionFactory.querySingle(session, sqlSelectById(), DbConnectionFactory.idParams(formatId, idmap), new CardFormatLayout(false, idmap), closeSession);
    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    }

    if (result == null) {
      throw new DatabaseException("Format karty o id =" + formatId.toString() + " nie został znaleziony w bazie");
    }
    return result;
  }

  /**
   * The non-throwing variant: it also rejects a null reference, never closes the session, and only
   * reports whether a row with this id exists, whether active or not.
   */
  public static boolean existsById(DbConnection3 session, ProductRef2 formatId, IdentifierFactory idmap) throws DatabaseException {
    DataRecord result = null;

    if (formatId == null || formatId.isNull()) {
      throw new DatabaseException("Nieprawidłowa wartość identyfikatora: null");
    }

    try {
      result = DbConnectionFactory.querySingle(session, sqlSelectById(), DbConnectionFactory.idParams(formatId, idmap), new CardFormatLayout(false, idmap), false);
    } catch (DbException ex) {
      throw new DatabaseException(ex.getMessage(), ex);
    }

    return result != null;
  }

  /**
   * Only active formats are returned. On a DbException the session is closed even when
   * closeSession is false.
   */
  public static RecordCursor readList(DbConnection3 session, boolean closeSession, IdentifierFactory idmap) throws DatabaseException {
    RecordCursor result = null;

    try {
      result = DbConnectionFactory.query(session, sqlSelectActive(), DbConnectionFactory.newParams(), new CardFormatLayout(false, idmap), closeSession);
    } catch (DbException ex) {
      session.close();
      throw new DatabaseException("[TDbLibCustomerCardForamt::customerCardFromatReadListForBuffer] Błąd podczas odczytu listy formatów kart", ex);
    }

    return result;
  }

  /**
   * Builds an in-memory export of every row, inactive ones included, ordered by CardFormatId. The
   * query runs with null options, so records keep their database column names, and each row is
   * copied into a DataMap under export names such as CardFormatExtId, Code and Date.
   */
  public static RecordList readListForExport(DbConnection3 session, boolean closeSession) throws DatabaseException {
    RecordList buffer = new DataList(ValueType.STRUCT);
    try {
      String sqlQuery;

      sqlQuery = "select c.*, "
              + "c.ExternalId as CardFormatExtId, "
              + "c.CustomerCode as Code "
              + "from CustomerCardFormat c "
              + "order by CardFormatId";

      RecordCursor src = NamedQueryParams.query(session, sqlQuery, NamedQueryParams.newParams(), (QueryOptions) null, false);

      // The cursor is walked to its end and then closed. Any failure, including runtime errors, is
      // wrapped in a single DatabaseException.
      while (src.next()) {
        DataRecord rec = src.getRecord();

        DataMap newRec = new DataMap();

        newRec.put("CardFormatId", rec.getInteger("CardFormatId"));
        newRec.put("CardFormatExtId", rec.getString("ExternalId"));
        newRec.put("Name", rec.getString("Name"));
        newRec.put("Mask", rec.getString("Mask"));
        newRec.put("Code", rec.getString("CustomerCode"));
        newRec.put("Discount", rec.getString("Discount"));
        newRec.put("Prefix", rec.getString("Prefix"));
        newRec.put("Date", rec.getString("ExpireDate"));
        newRec.put("CodeType", rec.getInteger("CodeType"));
        newRec.put("Control", rec.getString("ControlDigit"));
        newRec.put("IsActive", rec.getInteger("IsActive"));

        buffer.add(newRec);
      }

      src.close();

    } catch (Throwable ex) {
      throw new DatabaseException("[TDbLibCustomerCardForamt::customerCardFromatReadListForExport] Błąd podczas odczytu listy formatów kart", ex);
    } finally {
      if (closeSession) {
        session.close();
      }
    }

    return buffer;
  }

  /**
   * Writes one format in one of four modes. NORMAL inserts when the row has no id, and otherwise
   * updates or inserts under that id. SYNCHRONIZATION always inserts. REGENERATEDATABASE and
   * SYNCHRONIZATION_WITH_CHECK update an existing id and otherwise insert. In regeneration, a
   * stored row with a later LastUpdate wins, and the input row is returned untouched. In every
   * other case the result is a new DataMap built from the row and the final id.
   */
  public static DataRecord writeFormat(DbConnection3 session,
          DataRecord row,
          CurrencyWriteMode action,
          boolean closeSession,
          IdentifierFactory idmap) throws DatabaseException {
    DataRecord result = null;
    ProductRef2 id = null;

    try {
      switch (action) {
        case NORMAL: {
          // A missing field and a null-valued id both lead to the insert branch.
          if (row.hasField("CustomerCardFormatId")) {
            id = row.getId("CustomerCardFormatId");
          }
          if (id == null || id.isNull()) {
            //Nowy obiekt
            ArrayList params = toParameters(row);
            // The int returned by execute is wrapped through idmap as the id of the new row.
            id = idmap.createIntIdentifier(DbConnectionFactory.execute(session, sqlInsert(), params, "", false));
          } else {
            ArrayList params = toParameters(row);

            // The client's isDeleted flag is stored inverted: true binds isActive 0, false binds
            // 1.
            if (row.getBoolean("isDeleted")) {
              params.add(DbConnectionFactory.param(9, 0));
            } else {
              params.add(DbConnectionFactory.param(9, 1));
            }

            // After this, positions 9 and 10 fit both sqlUpdateById and sqlInsertWithId, so the
            // existence check below only picks the statement.
            params.add(DbConnectionFactory.param(10, idmap.getIntValue(id)));
            //Istniejacy obiekt
            if (existsById(session, id, idmap)) {
              DbConnectionFactory.execute(session, sqlUpdateById(), params, "", false);
            } else {
              DbConnectionFactory.execute(session, sqlInsertWithId(), params, "", false);
            }
          }
          break;
        }
        case SYNCHRONIZATION: {
          ArrayList params = toParameters(row);
          params.add(DbConnectionFactory.param(9, row.getDate("Creation")));
          if (row.getBoolean("isDeleted")) {
            params.add(DbConnectionFactory.param(10, 0));
          } else {
            params.add(DbConnectionFactory.param(10, 1));
          }
          // Any CustomerCardFormatId in the row is ignored here; each call adds a new row and
          // returns its new id.
          id = idmap.createIntIdentifier(DbConnectionFactory.execute(session, sqlInsertSync(false), params, "", false));
          break;
        }
        case REGENERATEDATABASE:
        case SYNCHRONIZATION_WITH_CHECK: {
          // The existence query only runs when the field is present, because && stops at the first
          // false. A row without an id is inserted as new.
          if (row.hasField("CustomerCardFormatId")
                  && existsById(session, row.getId("CustomerCardFormatId"), idmap)) {
            boolean afterRegeneration = false;
            if (action == CurrencyWriteMode.REGENERATEDATABASE) {
              // Re-reads the stored row to compare timestamps. For example, stored 10:05 against
              // incoming 10:00 returns the input row with nothing written. With equal times,
              // after() is false, so the update proceeds.
              DataRecord version = existsById(session, row.getId("CustomerCardFormatId"), idmap, false);
              if (action == CurrencyWriteMode.REGENERATEDATABASE
                      && version.getDate("LastUpdate").after(row.getDate("LastUpdate"))) {
                return row;
              } else {
                afterRegeneration = true;
              }
            }
            ArrayList params = toParameters(row);
            if (afterRegeneration) {
              // Regeneration keeps the incoming LastUpdate instead of a server time, so the copy
              // carries the source timestamp.
              params.add(DbConnectionFactory.param(9, row.getDate("LastUpdate")));
              if (row.getBoolean("isDeleted")) {
                params.add(DbConnectionFactory.param(10, 0));
              } else {
                params.add(DbConnectionFactory.param(10, 1));
              }
              params.add(DbConnectionFactory.param(11, idmap.getIntValue(row.getRef("CustomerCardFormatId"))));
            } else {
              if (row.getBoolean("isDeleted")) {
                params.add(DbConnectionFactory.param(9, 0));
              } else {
                params.add(DbConnectionFactory.param(9, 1));
              }

              params.add(DbConnectionFactory.param(10, idmap.getIntValue(row.getRef("CustomerCardFormatId"))));
            }
            DbConnectionFactory.execute(session, sqlUpdateSync(afterRegeneration), params, "", false);
            id = row.getId("CustomerCardFormatId");
          } else {
            //Nowy obiekt
            boolean afterRegeneration = false;
            // A new row in regeneration mode also keeps its incoming LastUpdate; under
            // SYNCHRONIZATION_WITH_CHECK the server stamps it.
            if (action == CurrencyWriteMode.REGENERATEDATABASE) {
              afterRegeneration = true;
            }
            ArrayList params = toParameters(row);
            params.add(DbConnectionFactory.param(9, row.getDate("Creation")));
            if (afterRegeneration) {
              params.add(DbConnectionFactory.param(10, row.getDate("LastUpdate")));
              if (row.getBoolean("isDeleted")) {
                params.add(DbConnectionFactory.param(11, 0));
              } else {
                params.add(DbConnectionFactory.param(11, 1));
              }
            } else {
              if (row.getBoolean("isDeleted")) {
                params.add(DbConnectionFactory.param(10, 0));
              } else {
                params.add(DbConnectionFactory.param(10, 1));
              }
            }

            id = idmap.createIntIdentifier(DbConnectionFactory.execute(session, sqlInsertSync(afterRegeneration), params, "", false));

          }
        }
        break;
      }

      //Zapis danych wynikowych
      result = new DataMap();

      result.put("CustomerCardFormatId", id);
      // IsDeleted is reported as false even when the row was written with isActive 0.
      result.put("IsDeleted", new Boolean(false));
      result.put("IsReadOnly", new Boolean(false));
      result.put("Name", row.getString("Name"));
      result.put("Mask", row.getString("Mask"));
      result.put("Code", row.getString("Code"));
      result.put("Discount", row.getString("Discount"));
      result.put("Prefix", row.getString("Prefix"));
      result.put("Date", row.getString("Date"));
      result.put("CodeType", row.getInteger("CodeType"));
      result.put("Control", row.getString("Control"));

    } catch (RecordException ex) {
      throw new DatabaseException("TDbLibCustomerCardForamt::customerCardFromatWrite] Błąd podczas zapisu poziomu formatu karty", ex);
    } catch (DbException ex) {
      // The trace is printed before the DbException is wrapped; RecordException is wrapped without
      // printing.
      ex.printStackTrace();
      throw new DatabaseException("TDbLibCustomerCardForamt::customerCardFromatWrite] Błąd podczas zapisu formatu karty", ex);
    } finally {
      if (closeSession) {
        session.close();
      }
    }

    return result;
  }

  /**
   * Zapisuje format karty według identyfikatora zewnętrznego: aktualizuje aktywny rekord
   * albo dodaje nowy.
   *
   * @param session
   * @param row dane do zapisania
   * @param closeSession
   * @throws ProcessException2
   */
  public static void writeExternal(DbConnection3 session, DataRecord row, boolean closeSession) throws ProcessException2 {
    try {
      boolean exists = false;

      String id = row.getString("CardFormatExtId");
      // The message is built in place, and the finally block still closes the session when
      // requested.
      if (id == null || id.equals("")) {
        throw new ProcessException2("Błąd w funkcji TDbLibCustomerCard.dataExchangeCustomerCardFormatWrite brak external id  ");
      }

      try {
        ArrayList params2 = new ArrayList();
        params2.add(DbConnectionFactory.param(1, id));
        // Only an active row counts as a match, so an ExternalId whose row was deactivated leads
        // to the insert of a second row.
        DataRecord buffer = DbConnectionFactory.querySingle(session, "Select * from CustomerCardFormat WHERE ExternalId=? and IsActive=1", params2, DbConnectionFactory.defaultMapper(), false);
        if (buffer != null) {
          exists = true;
        }

      } catch (DbException e) {
        // błąd odczytu traktowany jak brak rekordu
      }

      // Position 9 is the ExternalId in both sqlInsertWithExternalId and sqlUpdateByExternalId, so
      // one list serves either branch.
      ArrayList args = new ArrayList();
      args.add(DbConnectionFactory.param(1, row.getString("Name")));
      args.add(DbConnectionFactory.param(2, row.getString("Mask")));
      args.add(DbConnectionFactory.param(3, row.getString("Code")));
      args.add(DbConnectionFactory.param(4, row.getString("Discount")));
      args.add(DbConnectionFactory.param(5, row.getString("Prefix")));
      args.add(DbConnectionFactory.param(6, row.getString("Date")));
      args.add(DbConnectionFactory.param(7, row.getInteger("CodeType")));
      args.add(DbConnectionFactory.param(8, row.getString("Control")));
      args.add(DbConnectionFactory.param(9, row.getString("CardFormatExtId")));

      if (!exists) {
        //dodanie potencjalnie nowego formatu karty
        try {
          // closeSession is passed to execute as well as to the finally block below.
          DbConnectionFactory.execute(session, sqlInsertWithExternalId(), args, "", closeSession);

        } catch (DbException ex) {
          throw new ProcessException2("Błąd w funkcji TDbLibCustomerCard.dataExchangeCustomerCardFormatWrite przy Insert " + ex.getMessage(), ex);
        }
      } else {
        // Obsługa update
        try {
          DbConnectionFactory.execute(session, sqlUpdateByExternalId(), args, "", closeSession);

        } catch (DbException ex) {
          throw new ProcessException2("Błąd w funkcji TDbLibCustomerCard.dataExchangeCustomerCardFormatWrite przy update " + ex.getMessage(), ex);
        }
      }
    } catch (RecordException ex) {
      throw new ProcessException2("Błąd w funkcji TDbLibCustomerCard.dataExchangeCustomerCardFormatWrite brak external id  " + ex.getMessage(), ex);
    } finally {
      if (closeSession) {
        session.close();
      }
    }
  }

  /**
   * A shared prefix for the soft delete; callers append their own WHERE clause.
   */
  private static String sqlDeactivateBase() {
    return "UPDATE CustomerCardFormat SET isActive=0, LastUpdate=getdate() ";
  }

  /**
   * Deactivates every row carrying this external id. When no row matches, the update changes
   * nothing and no error is raised.
   */
  static void deleteByExternalId(String externalid, DbConnection3 session, boolean closeSession) throws ProcessException2 {
    ArrayList<QueryParam2> params = new ArrayList<>();
    params.add(DbConnectionFactory.param(1, externalid));
    try {
      DbConnectionFactory.execute(session, sqlDeactivateBase() + " WHERE externalId = ?", params, "", closeSession);
    } catch (DbException e) {
      throw new ProcessException2("Błąd w funkcji TDbLibCustomerCard.dataExchangeCustomerCardFormatDelete " + e.getMessage(), e);
    } finally {
      if (closeSession) {
        session.close();
      }
    }
  }
}
