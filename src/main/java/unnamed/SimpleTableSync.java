/*
 * Writes a single row into a named table through the inherited writeRow, inserting new rows
 * according to insertNew. It closes the connection afterwards when closeConnection is set, even if
 * writing fails.
 */
package unnamed;

public abstract class SimpleTableSync
  extends SynchronizeRow
{
  boolean insertNew;
  
  SimpleTableSync(String[] keys)
  {
    super(keys);
  }
  
  @Override
  boolean saveRow(DbConnection3 connection, DataRecord row, IdentifierFactory context, boolean commit)
  {
    // Accepts every row.
    return true;
  }
  
  public void syncRecord(DbConnection3 connection, String tableName, DataRecord row, IdentifierFactory context, boolean commit, boolean closeConnection)
    throws PosPremiumException
  {
    try
    {
      writeRow(connection, tableName, row, context, false, insertNew, commit, false);
    }
    finally
    {
      if (closeConnection) {
        connection.close();
      }
    }
  }

}
