/*
 * Handles PaymentPlan child rows of a receipt. upsertRecord syncs one source row, insertRow
 * forwards to deleteRow, and loadRows only ends the transaction when commitptf is set, with no
 * sequence step.
 */
package unnamed;

class PaymentPlanSynchronizer extends SimpleTableSync {
	PaymentPlanSynchronizer(){
		super(
		new String[]{"PosId", "ReceiptId", "Ordinal", "Type" } );
		insertNew = false;
	}
	
  public void upsertRecord( DbConnection3 mydb, DataRecord fbrow, IdentifierFactory keyMapper, boolean commitptf ) throws PosPremiumException {
    // false keeps the sync inside the transaction, so loadRows alone decides the commit.
    syncRecord(mydb, "PaymentPlan", fbrow, keyMapper, DocSynchronizer.syncFlagB, false );
    loadRows( mydb, keyMapper, commitptf );
  }
  
  @Override
  public void insertRow( DbConnection3 mydb, DataRecord fbrow, IdentifierFactory keyMapper, boolean commitptf ) throws PosPremiumException {
    deleteRow( mydb, "PaymentPlan", fbrow, keyMapper, commitptf );

  }  
  
  @Override
  void loadRows( DbConnection3 mydb, IdentifierFactory keyMapper, boolean commitptf ){
  	if(commitptf) mydb.endTransaction();
  }
}
