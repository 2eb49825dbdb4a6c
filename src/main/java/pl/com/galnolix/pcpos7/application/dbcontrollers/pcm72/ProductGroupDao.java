/*
 * Builds SQL text and positional parameters for the ASORT product group table. The save paths come
 * in pairs that must agree. saveNameQuery with buildNameParams chooses INSERT or UPDATE by whether
 * ProductGroupId is empty. saveWithIdQuery with buildSaveWithIdParams chooses by the isNew flag.
 * Each builder orders its parameters to match its query's placeholders. Several queries put ids
 * directly into the text instead of binding them.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import java.util.logging.Level;

import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordException;

class ProductGroupDao {

  /**
   * true returns every group. false keeps only groups joined through Przydzial to the given
   * KasaId, whose value is appended as it stands.
   */
  public static String buildAssignedSql(String cashRegisterId, boolean withActiveCall) {
    String sql = "SELECT Asort.AsId,Asort.Nazwa FROM ASORT";
    if (withActiveCall) {
      return sql;
    }
    sql += " JOIN Przydzial On Przydzial.AsId=ASort.AsId Where Przydzial.KasaId=" + cashRegisterId;
    return sql;
  }

  public static String selectNameByIdSql(Integer productGroupId) {
    return "SELECT AsId,Nazwa FROM ASORT WHERE ASID=" + productGroupId.toString();
  }

  /**
   * An unreadable or empty ProductGroupId yields an INSERT that binds only the name, with the
   * other columns set to 0; otherwise the name is updated by ASID. A read failure is only logged
   * here, while buildNameParams throws for the same record.
   */
  public static String saveNameQuery(DataRecord record) {
    Object receiptId;
    try {
      receiptId = record.getRef("ProductGroupId");
    } catch (RecordException ex) {
      PcmDbController.getLogger()
              .log(Level.INFO, "[TPcmProductGroup:saveObjectZapytanie] Bład podczas odczytu identyfikatora asortymentu", ex);
      return "INSERT INTO ASORT(NAZWA,Marza,OpcjaMarzy,HurtRabat,OpcjaRabatu,NocNarzut,OpcjaNarzutu) VALUES(?,0,0,0,0,0,0)";
    }

    if (((ProductRef2) receiptId).isEmpty()) {
      return "INSERT INTO ASORT(NAZWA,Marza,OpcjaMarzy,HurtRabat,OpcjaRabatu,NocNarzut,OpcjaNarzutu) VALUES(?,0,0,0,0,0,0)";
    }
    return "UPDATE ASORT SET NAZWA = ? WHERE ASID=?";
  }

  /**
   * false gives an INSERT that also supplies ASID; true gives the same UPDATE as saveNameQuery.
   */
  public static String saveWithIdQuery(Boolean isNew) {
    if (!isNew) {
      return "INSERT INTO ASORT(ASID,NAZWA,Marza,OpcjaMarzy,HurtRabat,OpcjaRabatu,NocNarzut,OpcjaNarzutu) VALUES(?,?,0,0,0,0,0,0)";
    } else {
      return "UPDATE ASORT SET NAZWA = ? WHERE ASID=?";
    }
  }

  public static ArrayList<SqlParam> buildNameParams(DataRecord record, IdentifierFactory idMapper) throws DatabaseException {
    ArrayList<SqlParam> params = new ArrayList<>();
    Object receiptId;
    String productGroupName = "";
    try {
      receiptId = record.getRef("ProductGroupId");
      productGroupName = record.getString("Name");
      // One parameter for the INSERT. The UPDATE gets two, with the id bound as a string.
      if (((ProductRef2) receiptId).isEmpty()) {
        params.add(new SqlParam(ParamType.STRING, productGroupName, 1));
      } else {
        Integer productGroupId = idMapper.toId((ProductRef2) receiptId);
        params.add(new SqlParam(ParamType.STRING, productGroupName, 1));
        params.add(new SqlParam(ParamType.STRING, productGroupId.toString(), 2));
      }
    } catch (RecordException ex) {
      throw new DatabaseException("[TPcmProductGroup:saveObjectLista] Błąd odczytu wartości asortymentu", ex);
    }
    return params;
  }

  public static ArrayList<SqlParam> buildSaveWithIdParams(DataRecord record, Boolean isNew, IdentifierFactory idMapper) throws DatabaseException {
    ArrayList<SqlParam> params = new ArrayList<>();
    Object productGroupId;
    String productId = "";
    try {
      productGroupId = record.getRef("ProductGroupId");
      productId = record.getString("Name");
      // The order mirrors saveWithIdQuery: id then name for the INSERT, and name then id for the
      // UPDATE's WHERE.
      if (!isNew) {
        Integer productRef = idMapper.toId((ProductRef2) productGroupId);
        params.add(new SqlParam(ParamType.INTEGER, productRef, 1));
        params.add(new SqlParam(ParamType.STRING, productId, 2));
      } else {
        Integer productRef = idMapper.toId((ProductRef2) productGroupId);
        params.add(new SqlParam(ParamType.STRING, productId, 1));
        params.add(new SqlParam(ParamType.INTEGER, productRef, 2));
      }
    } catch (RecordException ex) {
      throw new DatabaseException("[TPcmProductGroup:saveObjectListaWithId] Błąd odczytu wartości asortymentu", ex);
    }
    return params;
  }

  /**
   * The id is joined into the text; a null id throws NullPointerException from toString.
   */
  public static String deleteSql(Integer productGroupId) {
    return "DELETE FROM ASORT WHERE ASID=" + productGroupId.toString();
  }

  public static String selectProductsSql(Integer productGroupId) {
    return "SELECT * FROM TOWAR WHERE ASID=" + productGroupId.toString();
  }

  public static String assignedErrorMessage() {
    return "Asortyment jest przypisany do towaru";
  }

  /**
   * Existence check by ASID with one placeholder.
   */
  public static String selectIdSql() {
    return "Select ASID FROM ASORT WHERE ASID=?";
  }

}
