/*
 * Table handler for AddReceiptOperator rows, keyed by OperatorId, ReceiptId and PosId. saveRow
 * accepts a row only when the referenced Receipt and Operator already exist in the destination.
 * insertRow deletes the destination row, so the notes replay, which calls insertRow and then
 * applyRow, replaces it.
 */
package unnamed;

class ReceiptOperatorSync
  extends TableSyncBase
{
  ReceiptOperatorSync() {
    super(new String[] { "OperatorId", "ReceiptId", "PosId" });
    this.insertNew = false;
  }

  /**
   * Both existence checks run, and either one can set the result to false. The destination
   * connection is closed afterwards only when aClearConn is true.
   */
  @Override
  boolean saveRow(DbConnection3 aDest, DataRecord aRow, IdentifierFactory syncOptions, boolean aClearConn) throws PosPremiumException {
    try {
      String[] lFields;
      boolean good = true;

      boolean lChoosePartialUpdate = false;

      String[] lForeignKeys = { "ReceiptId", "PosId" };
      lFields = new String[] { "ReceiptId", "PosId" };
      if (isExistKeysAndNotEmpty(aRow, lForeignKeys))
        if (!existsByKeys(aDest, "Receipt", aRow, lForeignKeys, lFields, syncOptions, lChoosePartialUpdate)) {
          good = false;
        } 

      String[] lForeignKeys2 = { "OperatorId" };
      String[] lFields2 = { "OperatorId" };
      if (isExistKeysAndNotEmpty(aRow, lForeignKeys))
        if (!existsByKeys(aDest, "Operator", aRow, lForeignKeys2, lFields2, syncOptions, lChoosePartialUpdate)) {
          good = false;
        } 
      
      return good;
    } finally {
      if (aClearConn) {
        aDest.close();
      }
    } 
  }
  
  /**
   * Copies into AddReceiptOperator using DocSynchronizer's current syncFlagB.
   */
  @Override
  public void applyRow(DbConnection3 aSrc, DbConnection3 aDest, DataRecord aRow, IdentifierFactory syncOptions, boolean aClearConn) throws PosPremiumException {
    syncRow(aSrc, aDest, "AddReceiptOperator", aRow, syncOptions, DocSynchronizer.syncFlagB, aClearConn);
  }

  @Override
  public void insertRow(DbConnection3 aDest, DataRecord aRow, IdentifierFactory syncOptions, boolean aClearConn) throws PosPremiumException {
    deleteRow(aDest, "AddReceiptOperator", aRow, syncOptions, aClearConn);
  }

  /**
   * No rows are loaded; the connection is only closed when aClearConn asks for it.
   */
  @Override
  void loadRows(DbConnection3 conn, IdentifierFactory syncOptions, boolean aClearConn) {
    if (aClearConn)
      conn.close(); 
  }
}
