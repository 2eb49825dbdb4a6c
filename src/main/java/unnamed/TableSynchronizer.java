/*
 * Extends the base synchronisation with soft deletes, change tracking through a LastUpdate column,
 * and insert-or-update writes. selectChangedRows reads rows newer than the table's stored
 * last-update time, and writeLastUpdate stores a new time through TableInfo. The sync methods
 * insert a row that is missing from the target and update it otherwise. For inserts they pass
 * keepLocal to writeRow where the base class passes insertNew.
 */
package unnamed;

import pl.com.galnolix.pos72db.TableInfo;

public abstract class TableSynchronizer
  extends TableSyncBase
{
  private boolean keepLocal;
  
  TableSynchronizer(String[] keys, boolean keep)
  {
    super(keys);
    keepLocal = keep;
  }
  
  /**
   * This is a soft delete: the rows matched by keyRow are kept, with isActive set to 0.
   */
  @Override
  public void deleteRow(DbConnection3 connection, String tableName, DataRecord keyRow, IdentifierFactory context, boolean commit)
    throws PosPremiumException
  {
    DataMap values = new DataMap();
    
    values.put("isActive", Integer.valueOf(0));
    
    updateRow(connection, tableName, values, keyRow, context, true, commit);
  }
  
  /**
   * Rows are selected when their LastUpdate is strictly later than the stored time, so
   * writeLastUpdate has to advance that time after a pass or the same rows are read again.
   */
  public RecordCursor selectChangedRows(DbConnection3 connection, String tableName, IdentifierFactory context, boolean commit)
    throws DbException
  {
    DatePeriod lastUpdate = TableInfo.getLastUpdate(connection, tableName, false);
    
    return DbConnectionFactory.query(connection, "SELECT * FROM " + tableName + " WHERE LastUpdate > ?", DbConnectionFactory.dateParams(lastUpdate), (QueryOptions)null, commit);
  }
  
  public void writeLastUpdate(DatePeriod lastUpdate, DbConnection3 connection, String tableName, boolean commit)
    throws DatabaseException
  {
    try
    {
      TableInfo.setLastUpdate(connection, tableName, lastUpdate, true, commit);
    }
    catch (DbException e)
    {
      // DbException is rethrown as DatabaseException, keeping the original as its cause.
      throw new DatabaseException(e.getMessage(), e);
    }
  }
  
  @Override
  public void syncWithParent(DbConnection3 sourceConnection, DbConnection3 targetConnection, String tableName, DataRecord row, DataRecord keyRow, IdentifierFactory context, boolean commit, boolean closeTarget)
    throws PosPremiumException
  {
    try
    {
      if (saveRow(targetConnection, row, context, false))
      {
        // Here existence is checked against keyRow, whereas syncRow checks the row itself against
        // getKeys.
        if (!isExistRow(targetConnection, tableName, keyRow, context, false)) {
          writeRow(targetConnection, tableName, row, context, true, keepLocal, commit, false);
        } else {
          updateRow(targetConnection, tableName, row, keyRow, context, true, false);
        }
      }
      else {
        saveRow(sourceConnection, tableName, row, false);
      }
    }
    finally
    {
      if (closeTarget) {
        targetConnection.close();
      }
    }
  }
  
  @Override
  public boolean syncRow(DbConnection3 sourceConnection, DbConnection3 targetConnection, String tableName, DataRecord row, IdentifierFactory context, boolean commit, boolean closeTarget)
    throws PosPremiumException
  {
    try
    {
      if (saveRow(targetConnection, row, context, false))
      {
        getKeys();
        if (!isExist(targetConnection, tableName, row, 
          getKeys(), context, false))
        {
          writeRow(targetConnection, tableName, row, context, true, keepLocal, commit, false);
          return true;
        }
        // Both the insert and the update report true; only a row rejected by saveRow gives false.
        updateRowWithKeys(targetConnection, tableName, row, context, true, false);
        return true;
      }
      saveRow(sourceConnection, tableName, row, false);
      return false;
    }
    finally
    {
      if (closeTarget) {
        targetConnection.close();
      }
    }
  }
  
  abstract void applyRow(DbConnection3 sourceConnection, DbConnection3 targetConnection, DataRecord row, IdentifierFactory context, boolean commit, boolean closeTarget)
    throws PosPremiumException;
}
