/*
 * Synchronizes OperatorShift rows keyed by OperatorId and ShiftId, with the same last-update pair
 * as sessions. upsertRecord updates an existing row or writes a new one, then calls loadRows. On
 * PostgreSQL loadRows advances the ShiftId sequence; on other databases it only ends the
 * transaction when commitptf is set.
 */
package unnamed;

import pl.com.galnolix.pos72db.TableInfo;

class OperatorShiftSynchronizer extends SimpleTableSync {
	OperatorShiftSynchronizer(){
		super( new String[]{"OperatorId", "ShiftId"});
		insertNew = true;
	}

	public void saveLastUpdate( DatePeriod lastUpdate, DbConnection3 conn, String dbName, boolean b ) throws DatabaseException {
		try {
			TableInfo.setLastUpdate(conn, dbName, lastUpdate, true, b );
		} catch( DbException ex ) {
			throw new DatabaseException( ex.getMessage(), ex );
		}
	}

	/**
	 * Strict comparison: only rows changed after the stored cutoff for OperatorShift are returned.
	 */
	public RecordCursor selectUpdatedShifts( DbConnection3 conn, boolean b ) throws DbException {
		return DbConnectionFactory.query( conn, "SELECT * FROM OperatorShift WHERE LastUpdate > ?", 
				DbConnectionFactory.dateParams( TableInfo.getLastUpdate( conn, "OperatorShift", false ) ),
				null, b );
	}

  public void upsertRecord( DbConnection3 mydb, DataRecord fbrow, IdentifierFactory keyMapper, boolean commitptf ) throws PosPremiumException {
    	// Both branches end in loadRows, so the commit behaviour is the same for an update and for
    	// an insert.
    	if(SynchronizeRow.isExist(mydb, "OperatorShift", fbrow, super.getKeys(), keyMapper, false)){
    		updateRowWithKeys(mydb, "OperatorShift", fbrow, keyMapper, false, false );	
    		loadRows(mydb, keyMapper, commitptf);
    	} else {
			// insertNew is true for this table and is passed straight to writeRow.
			writeRow(mydb, "OperatorShift", fbrow, keyMapper, false, insertNew, DocSynchronizer.syncFlagB, false );
			loadRows(mydb, keyMapper, commitptf);
    	}
  }  
	
	@Override
	public void insertRow(DbConnection3 mydb, DataRecord fbrow, IdentifierFactory keyMapper, boolean commitptf) throws PosPremiumException {
		deleteRow( mydb, "OperatorShift", fbrow, keyMapper, commitptf );
	}

	
	@Override
	void loadRows(DbConnection3 mydb, IdentifierFactory keyMapper, boolean commitptf) throws PosPremiumException {
		// On PostgreSQL commitptf is handed to updateSequence; elsewhere the transaction is ended
		// here.
		if (mydb.getDbType() == DbType.POSTGRESQL) {
			updateSequence( mydb, "OperatorShift", "ShiftId", keyMapper, commitptf );
		} else {
			if (commitptf) mydb.endTransaction();			
		}
	}
	


}
