/*
 * Synchronizes OperatorSession rows keyed by OperatorId, ShiftId and SessionId.
 * selectUpdatedSessions reads rows changed after the timestamp stored for the table, and
 * saveLastUpdate stores a new one. applyRow updates an existing target row or syncs a new one,
 * then on PostgreSQL advances the SessionId sequence. saveRow rejects a session whose
 * OperatorShift row is missing in the target.
 */
package unnamed;

import pl.com.galnolix.pos72db.TableInfo;

class OperatorSessionSynchronizer extends TableSyncBase {
	OperatorSessionSynchronizer(){

		super(new String[]{"OperatorId", "ShiftId", "SessionId"});
		insertNew = true;
	}
	
	/**
	 * DbException from TableInfo is rethrown as DatabaseException with the same message and cause.
	 */
	public void saveLastUpdate( DatePeriod lastUpdate, DbConnection3 conn, String dbName, boolean b ) throws DatabaseException {
		try {
			TableInfo.setLastUpdate(conn, dbName, lastUpdate, true, b );
		} catch( DbException ex ) {
			throw new DatabaseException( ex.getMessage(), ex );
		}
	}
	
	/**
	 * The cutoff is read from the same connection; the strict comparison means a row stamped
	 * exactly at the cutoff is not returned again.
	 */
	public RecordCursor selectUpdatedSessions( DbConnection3 conn, boolean b ) throws DbException {
		return DbConnectionFactory.query( conn, "SELECT * FROM OperatorSession WHERE LastUpdate > ?", 
				DbConnectionFactory.dateParams( TableInfo.getLastUpdate( conn, "OperatorSession", false )), null, b );
	}
	
	/**
	 * Returns false only when both OperatorId and ShiftId are present and non-empty and no
	 * OperatorShift row matches them. Otherwise it returns true. The transaction is ended in
	 * finally when commitptf is set.
	 */
	@Override
	boolean saveRow( DbConnection3 mydb, DataRecord fbrow, IdentifierFactory keyMapper, boolean commitptf ) throws PosPremiumException {
		try {
			boolean ptr = true;
			
			String[] keys = {"OperatorId","ShiftId"};
			String[] colsToCompare = {"OperatorId","ShiftId"};
			
			if(isExistKeysAndNotEmpty( fbrow, keys )) {
				if(!existsByKeys( mydb, "OperatorShift", fbrow, keys, colsToCompare, keyMapper, false )) {
					ptr = false;
				}
			}
			return ptr;
		} finally {
			if (commitptf) mydb.endTransaction();
		}
	}	
	
	@Override
	public void applyRow(DbConnection3 fbdb, DbConnection3 mydb, DataRecord fbrow, IdentifierFactory keyMapper, boolean ptf) throws PosPremiumException {

		try{
			// The existence check on the class keys decides between updating in place and a full
			// sync of a new row.
			if(SynchronizeRow.isExist(mydb, "OperatorSession", fbrow, super.getKeys(), keyMapper, false)){
				updateRowWithKeys(mydb, "OperatorSession", fbrow, keyMapper, false, false );				
			} else {	
				syncRow( fbdb, mydb, "OperatorSession", fbrow, keyMapper, DocSynchronizer.syncFlagB, false );
			}
			// false keeps the sequence update inside the transaction, so ptf alone decides the
			// commit.
			if (mydb.getDbType() == DbType.POSTGRESQL) loadRows( mydb, keyMapper, false );
		} finally {
			// Runs on success and on failure.
			if(ptf) mydb.endTransaction();
		}
	}
	
	/**
	 * Forwards to deleteRow for OperatorSession.
	 */
	@Override
	public void insertRow(DbConnection3 mydb, DataRecord fbrow, IdentifierFactory keyMapper, boolean commitptf) throws PosPremiumException {
		deleteRow( mydb, "OperatorSession", fbrow, keyMapper, commitptf );
	}
	
	@Override
	void loadRows(DbConnection3 mydb, IdentifierFactory keyMapper, boolean commitptf) throws PosPremiumException {
		updateSequence( mydb, "OperatorSession", "SessionId", keyMapper, commitptf );
  }
}
