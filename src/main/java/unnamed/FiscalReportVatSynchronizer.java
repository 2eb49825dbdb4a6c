/*
 * Handles FiscalReportVat child rows for FiscalReportSynchronizer. upsertRecord syncs one source
 * row, insertRow forwards to deleteRow, and loadRows only ends the transaction when asked, with no
 * sequence step.
 */
package unnamed;

class FiscalReportVatSynchronizer extends SimpleTableSync {
	FiscalReportVatSynchronizer(){
		super( new String[]{"FiscalReportId", "PosId", "VatRateValue" });
		insertNew = false;
	}
	
  public void upsertRecord( DbConnection3 mydb, DataRecord fbrow, IdentifierFactory keyMapper, boolean commitptf ) throws PosPremiumException {
    // false keeps the sync inside the transaction, so the single commit decision is made in
    // loadRows.
    syncRecord(mydb, "FiscalReportVat", fbrow, keyMapper, DocSynchronizer.syncFlagB, false );
    loadRows( mydb, keyMapper, commitptf );
  }
  
  @Override
  public void insertRow( DbConnection3 mydb, DataRecord fbrow, IdentifierFactory keyMapper, boolean commitptf ) throws PosPremiumException {
    deleteRow( mydb, "FiscalReportVat", fbrow, keyMapper, commitptf );
  }  
  
  @Override
  void loadRows( DbConnection3 mydb, IdentifierFactory keyMapper, boolean commitptf ){
  	if(commitptf) mydb.endTransaction();
  }
}
