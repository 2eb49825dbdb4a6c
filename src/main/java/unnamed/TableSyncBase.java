/*
 * Base for copying rows from a source connection to a target connection. Both sync methods first
 * ask the inherited four-argument saveRow whether the row may go to the target. If it may,
 * writeRow stores the row there; if not, the row's key string, built by buildKey from getKeys, is
 * recorded on the source through writeToLastUpdateNotes. existsRow and existsByKeys look for a
 * matching row with a SELECT 1 query.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class TableSyncBase
  extends SynchronizeRow
{
  boolean insertNew;
  
  TableSyncBase(String[] keys)
  {
    super(keys);
  }
  
  /**
   * Every non-null field of row becomes an equality condition, with parameters numbered from 1 in
   * field order. Null fields are left out rather than matched as null.
   */
  public boolean existsRow(DbConnection3 connection, String tableName, DataRecord row, IdentifierFactory context, boolean commit)
    throws PosPremiumException
  {
    ArrayList params = new ArrayList();
    String sql = "Select 1 from " + tableName + " WHERE ";
    boolean first = true;
    
    Iterator iterator = row.fieldIterator();
    int paramIndex = 1;
    // every non-null field becomes a condition of the lookup
    while (iterator.hasNext())
    {
      DocumentField field = (DocumentField)iterator.next();
      if (field.getValue() != null)
      {
        if (!first) {
          sql = sql + " AND ";
        } else {
          first = false;
        }
        sql = sql + field.getName() + " =?";
        params = addParamFromField(params, field, paramIndex, context);
        paramIndex++;
      }
    }
    boolean exists;
    // Existence is inferred from querySingle returning without a DbException, and any DbException
    // gives false.
    try
    {
      DbConnectionFactory.querySingle(connection, sql, params, DbConnectionFactory.defaultMapper(), "", commit);
      exists = true;
    }
    catch (DbException e)
    {
      exists = false;
    }
    return exists;
  }
  
  /**
   * keyFields[k] names the value read from row and keyColumns[k] the column it is compared with,
   * so keyColumns needs at least as many entries as keyFields.
   */
  public boolean existsByKeys(DbConnection3 connection, String tableName, DataRecord row, String[] keyFields, String[] keyColumns, IdentifierFactory context, boolean commit)
    throws PosPremiumException
  {
    boolean exists;
    try
    {
      ArrayList params = new ArrayList();
      String sql = "Select 1 from " + tableName + " WHERE ";
      boolean first = true;
      
      int paramIndex = 1;
      for (int k = 0; k < keyFields.length; k++)
      {
        if (!first) {
          sql = sql + " AND ";
        } else {
          first = false;
        }
        sql = sql + keyColumns[k] + " =?";
        
        params = addParamFromStruct(params, paramIndex, row, keyFields[k], context);
        
        paramIndex++;
      }
      DbConnectionFactory.querySingle(connection, sql, params, DbConnectionFactory.defaultMapper(), "", commit);
      exists = true;
    }
    catch (RecordException e)
    {
      // A key value that cannot be read from row is an error, unlike a failed query, which only
      // yields false.
      throw new PosPremiumException("[PosPremium:MediumTable:existForeginKey] Blad pczy odczycie identyfikatora z UdrStruct ", e);
    }
    catch (DbException e)
    {
      e.printStackTrace();
      exists = false;
    }
    return exists;
  }
  
  public void syncWithParent(DbConnection3 sourceConnection, DbConnection3 targetConnection, String tableName, DataRecord row, DataRecord keyRow, IdentifierFactory context, boolean commit, boolean closeTarget)
    throws PosPremiumException
  {
    try
    {
      // The boolean saveRow decides where the row goes, whereas the void saveRow of the same name
      // only notes the key on the source.
      if (saveRow(targetConnection, row, context, false)) {
        writeRow(targetConnection, tableName, row, context, false, insertNew, commit, false);
      } else {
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
  
  public boolean syncRow(DbConnection3 sourceConnection, DbConnection3 targetConnection, String tableName, DataRecord row, IdentifierFactory context, boolean commit, boolean closeTarget)
    throws PosPremiumException
  {
    try
    {
      if (saveRow(targetConnection, row, context, false))
      {
        writeRow(targetConnection, tableName, row, context, false, insertNew, commit, false);
        
        // true means the row was written to the target; false means only its key was noted on the
        // source.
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
  
  public void saveRow(DbConnection3 connection, String tableName, DataRecord row, boolean commit)
    throws PosPremiumException
  {
    String key = buildKey(row);
    
    writeToLastUpdateNotes(connection, tableName, key, commit);
  }
  
  public String buildKey(DataRecord row)
    throws PosPremiumException
  {
    // For example, keys whose strings are "3" and "120" give "3;120;", with a separator after
    // every key including the last. An empty key list gives an empty string.
    String result = new String();
    String[] keys = getKeys();
    
    int count = keys.length;
    for (int j = 0; j < count; j++)
    {
      String key = keys[j];
      result = result + keyToString(key, row) + ";";
    }
    return result;
  }
  
  public abstract void applyRow(DbConnection3 sourceConnection, DbConnection3 targetConnection, DataRecord row, IdentifierFactory context, boolean commit)
    throws PosPremiumException;
}
