/*
 * Reads and inserts rows of the Rozlicza table, which tie a DokId to a RozliczanyDokId with an
 * ordering number and an amount. loadSettlements selects the rows for one document and maps them
 * through SettlementRowConverter, which looks up the selected columns by name.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordCursor;

/**
 * Data access object for settlement rows ({@code Rozlicza} table).
 */
class SettlementDao {

  private static String selectSql() {
    return "SELECT Kolejnosc,RozliczanyDokId,Rozliczenie FROM Rozlicza where dokid=?";
  }

  static RecordCursor loadSettlements(
          ProductRef2 docRef,
          DbConnection3 connection,
          IdentifierFactory idMapper,
          boolean withNames) throws DbException {
    // Binds the document id to the single dokid placeholder; each row then becomes Order,
    // ConnectedDok and Value.
    return DbConnectionFactory.query(
            connection,
            selectSql(),
            DbConnectionFactory.idParams(docRef, idMapper),
            new SettlementRowConverter(),
            false);
  }

  /**
   * Binds the four values by position and returns the key that execute reports for keyColumn.
   */
  static Integer insertSettlement(
          Integer docId,
          Integer lineNo,
          Integer connectedDocId,
          BigDecimal value,
          String keyColumn,
          DbConnection3 connection,
          boolean useGenerator) throws DbException {
    String sql = "insert into Rozlicza(DokId,Kolejnosc,RozliczanyDokId,Rozliczenie) "
            + "values(?,?,?,?) ";
    ArrayList params = DbConnectionFactory.newParams();

    params.add(DbConnectionFactory.param(1, docId));
    params.add(DbConnectionFactory.param(2, lineNo));
    params.add(DbConnectionFactory.param(3, connectedDocId));
    params.add(DbConnectionFactory.param(4, value));

    Integer insertedId = DbConnectionFactory.execute(connection, sql, params, keyColumn, false);

    return insertedId;
  }
}
