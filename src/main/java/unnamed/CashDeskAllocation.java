/*
 * Maps a row of the "Przydzial" table, identified by the KasaId and AsId pair, onto a TableRecord
 * and exposes both columns as Integer accessors. Both constructors go through loadFrom, which
 * rebuilds fieldValues and then calls afterLoad. save inserts the row and can first query for an
 * existing pair so that a duplicate insert is skipped. It then marks the record saved and can
 * close the connection.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

public class CashDeskAllocation
    extends TableRecord implements Cloneable {
  /**
   * These key columns are the only columns passed to buildInsertSql, because the other column
   * array is empty, so an insert writes just KasaId and AsId.
   */
  private String[] keyColumns = {
      "KasaId", "AsId"};
  private String tableName = "Przydzial";

  public CashDeskAllocation() {
    super();
    loadFrom(new DataMap());
  }

  public CashDeskAllocation(DataRecord dr) {
    loadFrom(dr);
  }

  public void setCashDeskId(Integer kasaId) {
    setInteger("KasaId", kasaId);
  }

  public Integer getCashDeskId() {
    return getInteger("KasaId");
  }

  public void setAsId(Integer asId) {
    setInteger("AsId", asId);
  }

  public Integer getAsId() {
    return getInteger("AsId");
  }

  private void loadFrom(DataRecord dr) {
    // fieldValues is replaced rather than cleared, so values from any earlier load are dropped
    // before the two columns are read.
    fieldValues = new HashMap();

    loadInteger("KasaId", dr);
    loadInteger("AsId", dr);
    super.afterLoad();
  }

  public void save(boolean checkBeforeInsert, DbConnection3 db,
                   boolean disconnectAfter) throws DbException {
    try {
      if (checkBeforeInsert) {
        // The select binds :dKasaId and :dAsId, so its parameters come from buildParams(true),
        // while both inserts use buildParams(false).
        ArrayList qMap = buildParams(true);
        String qSel = "select KasaId from " + tableName +
            " where KasaId = :dKasaId and AsId=:dAsId";
        boolean doInsert = true;
        // If either key is null, the lookup is skipped and doInsert stays true, so the insert
        // still runs.
        if (getCashDeskId() != null && getAsId() != null) {
          if (NamedQueryParams.querySingle(db, qSel, qMap, (
              QueryOptions) null, false) != null) {
            doInsert = false;
          }
        }
        if (doInsert) {
          NamedQueryParams.execute(db, buildInsertSql(tableName, new String[0], keyColumns),
                                   buildParams(false), "", false);
        }
      }
      else {
        NamedQueryParams.execute(db, buildInsertSql(tableName, new String[0], keyColumns),
                                 buildParams(false), "", false);
      }
      // markSaved is reached only when no exception escaped, but the finally block still
      // disconnects on failure when disconnectAfter is set.
      markSaved();
    }
    finally {
      if (disconnectAfter) {
        db.disconnect();
      }
    }
  }

  @Override
  public Object clone() {
    CashDeskAllocation rv = new CashDeskAllocation();
    // The copy is built with the no-arg constructor, and this record's values are then copied into
    // its fieldValues.
    super.copyValuesTo(rv.fieldValues);
    return rv;
  }

}
