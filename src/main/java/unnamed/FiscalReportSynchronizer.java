/*
 * Copies one fiscal report header from the source connection to the target connection, then
 * rebuilds its VAT child rows. The six-argument applyRow syncs the header first. It then hands the
 * key to the shared fiscalReportVatSync, whose insertRow forwards to deleteRow, and upserts each
 * source VAT row. On PostgreSQL it finally advances the FiscalReportId sequence. saveRow accepts a
 * row only when its posId is absent, unreadable or refers to an existing Pos, and findFiscalReport
 * reads a header back by its integer-array key.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;

class FiscalReportSynchronizer extends TableSynchronizer {
	FiscalReportSynchronizer(){        
		super( new String[]{"PosId", "FiscalReportId"}, true);
	}	
        	
	@Override
	void applyRow(DbConnection3 fbdb, DbConnection3 mydb, DataRecord fbrow, IdentifierFactory keyMapper, boolean commitptf, boolean idchanged) throws PosPremiumException {
		// Stays false if any step below throws, which is what the finally block checks before
		// committing.
		boolean done = false;
		try {
			// getBigDecimal can throw RecordException, which is wrapped in the catch below; the
			// same map is the filter for the header and for the VAT rows.
			DataMap keys = new DataMap();
			keys.put("posId",fbrow.getBigDecimal("posId"));
			keys.put("FiscalReportId",fbrow.getBigDecimal("FiscalReportId"));

			// The header is written before any VAT row, so the child rows are applied after their
			// parent exists in the target.
			syncWithParent( fbdb, mydb, "FiscalReport", fbrow, keys, keyMapper, DocSynchronizer.syncFlagB, false );
			
			RecordCursor kon_rs = SynchronizeRow.readRowList( fbdb, "FiscalReportVat", keys, keyMapper, false );

			// The key goes to deleteRow for FiscalReportVat before the loop, and each source VAT
			// row is then upserted again.
			DocSynchronizer.fiscalReportVatSync.insertRow( mydb, keys, keyMapper, false);
				
			while( kon_rs.next() ) {
				DataRecord row = kon_rs.getRecord();
				// commitptf is false here, so the child's loadRows does not end the transaction
				// mid-copy.
				DocSynchronizer.fiscalReportVatSync.upsertRecord( mydb, row, keyMapper, false );
			}
			kon_rs.close();			

			// Passing false keeps the sequence update inside the current transaction; other
			// database types skip it.
			if (mydb.getDbType() == DbType.POSTGRESQL) loadRows( mydb, keyMapper, false );
			done = true;
		} catch ( RecordException ren ) {
			// Only RecordException is wrapped; PosPremiumException from the steps above propagates
			// unchanged.
			throw new PosPremiumException( "[PosPremium:SynchronizeDoc:copy] Jakis blad z odczytem z UdrStruct ", ren );
		} finally {
			// Both connections are committed only when the whole copy completed. With
			// commitptf false, the caller owns the transaction.
			if (commitptf && done) {
				fbdb.endTransaction();
				mydb.endTransaction();
			}
		}
	}
	
	/**
	 * Passes b as commitptf, so on success the inner call ends both transactions. Afterwards, on
	 * PostgreSQL, the sequence is updated again with b; on other databases mydb's transaction is
	 * ended when b is set.
	 */
	@Override
	public void applyRow(DbConnection3 fbdb, DbConnection3 mydb, DataRecord fbrow, IdentifierFactory keyMapper, boolean b) throws PosPremiumException {
		applyRow( fbdb, mydb, fbrow, keyMapper, b, false );
		if (mydb.getDbType() == DbType.POSTGRESQL) loadRows( mydb, keyMapper, b );
		else if (b) mydb.endTransaction();
	}

	/**
	 * Returns false only when posId is present, non-null and no Pos row matches it. A missing
	 * field, a null value or a read failure all leave the result true. The finally block ends the
	 * transaction even when the check throws.
	 */
	@Override
	boolean saveRow( DbConnection3 mydb, DataRecord fbrow, IdentifierFactory keyMapper, boolean commitptf ) throws PosPremiumException {
		try {
			boolean ptr = true;
			if ( fbrow.hasField("posId") ) {
					try {
						BigDecimal col = fbrow.getBigDecimal("posId");
						if (col != null) {
							DataMap keys = new DataMap();
							keys.put("posId", col);
							if(!existsRow( mydb, "Pos",	keys, keyMapper, false )) {
								ptr = false;
							}
						}	
					} catch ( RecordException ren1 ) {
							// A read failure only prints a message and skips this check, so ptr
							// stays true.
							System.out.println("Cos nie tak wiec opuszczam to pole");
					}
				 
			}
			return ptr;
		} finally {
			if (commitptf) {
				mydb.endTransaction();
			}
		}
	}
	
	/**
	 * Does nothing for fiscal reports.
	 */
	@Override
	public void insertRow(DbConnection3 mydb, DataRecord fbrow, IdentifierFactory keyMapper, boolean b) {
	}	
 	
  /**
   * Moves the FiscalReportId sequence of FiscalReport forward; commitptf is passed on to
   * updateSequence.
   */
  @Override
  void loadRows( DbConnection3 mydb, IdentifierFactory keyMapper, boolean commitptf ) throws PosPremiumException {
    updateSequence( mydb, "FiscalReport", "FiscalReportId", keyMapper, commitptf );
  }
  
  /**
   * Binds keys[1] to FiscalReportId and keys[0] to PosId; e.g. a key of [3, 42] looks up
   * FiscalReportId 42 on pos 3. The transaction is ended in finally when b is set, even if the
   * query throws.
   */
  public DataRecord findFiscalReport(DbConnection3 mydb, ProductRef2 fre, IdentifierFactory keyMapper, boolean b) throws DbException, RecordException {
  	DataRecord result = null;
  	String query = "SELECT * FROM FiscalReport WHERE FiscalReportId= ? and PosId = ?";
  	try {
  	    int[] keys = keyMapper.getIntArrayValue(fre); //0 - posId, 1-id
        ArrayList params = new ArrayList();
        params.add(DbConnectionFactory.param( 1, keys[1] ));
        params.add(DbConnectionFactory.param( 2, keys[0] ));
	    result = DbConnectionFactory.querySingle(mydb, query, params, null, false);
  	} finally {
  		if (b) mydb.endTransaction();
  	}
  	return result;
  }
}
