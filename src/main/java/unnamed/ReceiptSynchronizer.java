/*
 * Copies a receipt and its child tables from the source connection to the target and applies stock
 * quantity calls around the copy. applyRow builds the receipt key and skips a receipt already
 * present unless syncFlagC is set. It then calls applyReceiptType with false and syncs the
 * operator shift and the header. For each child table it passes the key to a shared sync object's
 * insertRow before applying each source row, and it ends with applyReceiptType with true.
 * selectChangedRows can widen its timestamp filter with lastReceiptId, which loadLastReceiptId
 * fills for the pos set by setPosKey.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;
import pl.com.galnolix.pos72db.ClearingJob;
import pl.com.galnolix.pos72db.DbLibDocument;
import pl.com.galnolix.pos72db.StockDbLib;
import pl.com.galnolix.pos72db.TableInfo;

class ReceiptSynchronizer extends TableSynchronizer {
   /**
    * Checked by applyReceiptType, which does nothing while this is null or empty.
    */
   ProductRef2 receiptKey;
   /**
    * Supplies the PosId used by selectChangedRows and loadLastReceiptId.
    */
   ProductRef2 posKey;
   /**
    * While null, selectChangedRows filters only by timestamp.
    */
   private Integer lastReceiptId = null; // ostatni id kwitka dla bieżącego pos-a
   
   void setReceiptKey(ProductRef2 key) { receiptKey = key; }
   /**
    * Changing the pos clears lastReceiptId, so a maximum from the previous pos is never reused;
    * loadLastReceiptId must run again to restore it.
    */
   void setPosKey(ProductRef2 key) { posKey = key; lastReceiptId = null; }
	
	/**
	 * Reads Type and IsActive for the parameter key and returns without action when the receiptKey
	 * field is empty, no row is found or IsActive is 0. Type 0 calls updateReceiptQuantities when
	 * b is false and updateDocumentQuantities when b is true. Type 1 calls returnReceiptQuantities
	 * with !b, and types 8, 10 and 11 call it with b. Any other type does nothing. Each
	 * DbException is rewrapped as DatabaseException.
	 */
	private void applyReceiptType( ProductRef2 receiptKey, DbConnection3 dbcon, boolean b, IdentifierFactory keyMapper ) throws DatabaseException, ConfigException  {
		// The guard tests the field, not the parameter of the same name; both are passed to
		// StockDbLib below.
		if (this.receiptKey == null || this.receiptKey.isEmpty()) return;
		DataRecord rhdr;
		
		try {
			rhdr = DbLibDocument.readDocumentTypeAndActive( dbcon, receiptKey, false );
		} catch( DbException ex ) {
			throw new DatabaseException( ex.getMessage(), ex );
		}
		if (rhdr == null) return;
		int doctype = rhdr.getInteger("Type");
		int active = rhdr.getInteger("IsActive");
		if (active == 0) return;
		
		if (doctype == 0) {
			if (!b) {
				try {
					StockDbLib.updateReceiptQuantities( receiptKey, this.receiptKey, true, dbcon, keyMapper, "", false, true, false );
				} catch( DbException ex ) {
					throw new DatabaseException( ex.getMessage(), ex );
				}
			} else {
				try{
					StockDbLib.updateDocumentQuantities( receiptKey, this.receiptKey, true, dbcon, keyMapper, "", false, false );
				} catch( DbException ex ) {
					throw new DatabaseException( ex.getMessage(), ex );
				}
			}
		}
		if (doctype == 1) {
			try {
				StockDbLib.returnReceiptQuantities( receiptKey, this.receiptKey, dbcon, keyMapper, "", !b, false, false );
			} catch( DbException ex ) {
				throw new DatabaseException( ex.getMessage(), ex );
			}
		}
		if (doctype == 8) {
			try {
				StockDbLib.returnReceiptQuantities( receiptKey, this.receiptKey, dbcon, keyMapper, "", b, false, false );
			} catch( DbException ex ) {
				throw new DatabaseException( ex.getMessage(), ex );
			}
		}
		if (doctype == 10) {
			try {
				StockDbLib.returnReceiptQuantities( receiptKey, this.receiptKey, dbcon, keyMapper, "", b, false, false );
			} catch( DbException ex ) {
				throw new DatabaseException( ex.getMessage(), ex );
			}
		}
		if (doctype == 11) {
			try {
				StockDbLib.returnReceiptQuantities( receiptKey, this.receiptKey, dbcon, keyMapper, "", b, false, false );
			} catch( DbException ex ) {
				throw new DatabaseException( ex.getMessage(), ex );
			}
		}

	}

	/**
	 * Rows pass if they changed after the stored timestamp or, once lastReceiptId is set, belong
	 * to posKey's pos with a higher ReceiptId. For example, pos 3 with lastReceiptId 120 also
	 * returns receipt 121 of pos 3 with an old timestamp. Of those, a row is kept if it has a
	 * non-zero Type with non-zero IsActive, or has one of the three bound type values; only the
	 * dTypeFrz value also requires IsPending = 0. Results are ordered by ReceiptId, and any
	 * Throwable becomes DbException.
	 */
	@Override
	public RecordCursor selectChangedRows( DbConnection3 dbcon, String tname, IdentifierFactory keyMapper, boolean b ) throws DbException {
		try {
			DatePeriod lupd = TableInfo.getLastUpdate( dbcon, tname, false );
			// tname is concatenated into the SQL text, while every value goes in as a named
			// parameter.
			String qry = "select * from " + tname;
			ArrayList params = NamedQueryParams.newParams();
			params.add(NamedQueryParams.param( "dLastUpdate", lupd ));
			params.add(NamedQueryParams.param( "dTypeFrz", 20 ));
			params.add(NamedQueryParams.param( "dTypeInvVAT", 31 ));
			params.add(NamedQueryParams.param( "dTypeExtIss", 1015 ));
			if(lastReceiptId == null)
				qry+=" WHERE LastUpdate> :dLastUpdate ";
			else {
				qry+=" WHERE (LastUpdate> :dLastUpdate or (PosId = :dPosId and ReceiptId > :dReceiptId)) ";
				params.add(NamedQueryParams.param( "dPosId", keyMapper.getIntValue(posKey) ));
				params.add(NamedQueryParams.param( "dReceiptId", lastReceiptId ));
			}
			qry+=" AND ((((Type <> 0 AND IsActive <> 0) OR Type = :dTypeFrz ) ";
			qry+=" AND IsPending = 0 ) OR ((Type <> 0 AND IsActive <> 0) OR Type = :dTypeInvVAT OR Type = :dTypeExtIss )) ";
			qry+=" ORDER BY ReceiptId";
			return NamedQueryParams.query( dbcon, qry, params, null, b );
		} catch( Throwable ex ) {
			throw new DbException( ex.getMessage(), ex );
		}
	}
	
   /**
    * Sets lastReceiptId to the highest ReceiptId stored for posKey's pos. It is a no-op when
    * posKey is null. When the pos has no receipts MaxId is null and lastReceiptId keeps its value,
    * which is null after setPosKey. Errors are printed and never thrown.
    */
   void loadLastReceiptId(DbConnection3 dbcon, IdentifierFactory keyMapper) {
	   try {
		   if(this.posKey == null) return;
		   String qry = "select max(ReceiptId) as MaxId from Receipt where PosId = :dPosId";
		   ArrayList params = NamedQueryParams.newParams();
		   params.add(NamedQueryParams.param( "dPosId", keyMapper.getIntValue(posKey) ));
		   DataRecord rec = NamedQueryParams.querySingle( dbcon, qry, params, null, false);
		   if(rec.hasField("MaxId") && rec.getValue("MaxId") != null)
			   lastReceiptId = RecordUtils.toInt(rec.getValue("MaxId"));
	   } catch( Throwable ex ) { ex.printStackTrace();}
   }

    ReceiptSynchronizer(){
		// Key columns are PosId and ReceiptId.
		super(
			new String[]{"PosId","ReceiptId"}, true
		);
    }
    
    
	/**
	 * Runs three independent parent checks: Pos, OperatorShift and Customer. Any missing parent
	 * turns the result false. A check is skipped when its fields are absent or null, or when
	 * reading them throws. The transaction is ended in finally when commitptf is set.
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
							System.out.println("Cos nie tak wiec opuszczam to pole");
					}
			}
			// Needs both OperatorId and ShiftId; with only one present the shift check is skipped.
			if ( fbrow.hasField("OperatorId") && fbrow.hasField("ShiftId")) {
					try {
						BigDecimal p1 = fbrow.getBigDecimal("OperatorId");
						BigDecimal p2 = fbrow.getBigDecimal("ShiftId");
						if (p1 != null && p2 != null) {
							DataMap keys = new DataMap();
							keys.put("OperatorId", p1);
							keys.put("ShiftId", p2);
							if(!existsRow( mydb, "OperatorShift",	keys, keyMapper, false )) {
								ptr = false;
							}
						}	
					} catch ( RecordException ren1 ) {
							ren1.printStackTrace();
							System.out.println("Cos nie tak wiec opuszczam to pole");
					}
			}
			if ( fbrow.hasField("CustomerId") ) {
					try {
						BigDecimal col = fbrow.getBigDecimal("CustomerId");
						if (col != null) {
							DataMap keys = new DataMap();
							keys.put("CustomerId", col);
							if(!existsRow( mydb, "Customer",	keys, keyMapper, false )) {
								ptr = false;
							}
						}	
					} catch ( RecordException ren1 ) {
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
	 * When the target lacks the OperatorShift row named by the receipt, it is loaded from the
	 * source through ClearingJob and saved into the target. Rows without both fields, or with a
	 * null value, are left alone. Read and database errors become PosPremiumException.
	 */
	private void syncOperatorShift( DbConnection3 fbcon, DbConnection3 dbcon, DataRecord fbrow, IdentifierFactory keyMapper ) throws PosPremiumException {
			if ( fbrow.hasField("OperatorId") && fbrow.hasField("ShiftId") ) {
					try {
						BigDecimal p1 = fbrow.getBigDecimal("OperatorId");
						BigDecimal p2 = fbrow.getBigDecimal("ShiftId");
						
						if (p1 != null && p2 != null) {
							DataMap keys = new DataMap();
							keys.put("OperatorId", p1);
							keys.put("ShiftId", p2);
							if(!existsRow( dbcon, "OperatorShift",	keys, keyMapper, false )) {
								ClearingJob clearingJob = new ClearingJob( );
								clearingJob.load( fbcon, p1.intValue(), p2.intValue(), false );
								clearingJob.save( true, dbcon, false );
							}	
						}	
					} catch ( RecordException ren ) {
							throw new PosPremiumException( ren.getMessage(), ren );
					} catch (DbException e) {
						throw new PosPremiumException( e.getMessage(), e );
					}
			}
	}	
	 
   /**
    * Copies one receipt with all its child tables. With commitptf set, both transactions are ended
    * in finally on every exit, including the early return and thrown exceptions.
    */
   @Override
   public void applyRow( DbConnection3 fbdb, DbConnection3 mydb, DataRecord fbrow, IdentifierFactory keyMapper, boolean commitptf, boolean idchanged ) throws PosPremiumException {
    try {
  		DataMap keys = new DataMap();
  		keys.put("posId",fbrow.getBigDecimal("posId"));
  		keys.put("ReceiptId",fbrow.getBigDecimal("ReceiptId"));

      	// True when the target already holds this receipt; it decides both the early return and
      	// the first applyReceiptType call.
      	boolean dodane = isExistRow( mydb, "Receipt", keys, keyMapper, false );
  		
		// Builds the key as [posId, ReceiptId] as integers; e.g. pos 3, receipt 120 gives [3,
		// 120], the order findReceipt also expects.
		ProductRef2 receiptKey = keyMapper.createIntArrayIdentifier( AmountFactory.of( fbrow.getDecimal("posId") ).intValue(), AmountFactory.of( fbrow.getDecimal("ReceiptId") ).intValue() );
		
		// An existing receipt is copied again only when syncFlagC is set.
		if ( dodane && ! DocSynchronizer.syncFlagC ) {
          	return;
		}

	  	// Only an already present receipt gets the b=false quantity call before its rows are
	  	// rewritten.
	  	if ( dodane ) {
			try {
				applyReceiptType(receiptKey, mydb, false, keyMapper );
			} catch (DatabaseException e) {
				e.printStackTrace();
				throw new PosPremiumException(e.getMessage(), e);
			} catch (ConfigException e) {
				e.printStackTrace();
				throw new PosPremiumException(e.getMessage(), e);
			}
	  	}
		  	
        // Runs before the header sync, so the receipt's operator shift already exists in the
        // target when the header is written.
        syncOperatorShift(fbdb, mydb, fbrow, keyMapper);
        
        syncWithParent( fbdb, mydb, "Receipt", fbrow, keys, keyMapper, DocSynchronizer.syncFlagB, false );
        
       
       	RecordCursor kon_rs;
       	// Each block opens the source cursor, passes the receipt key to the target sync's
       	// insertRow, then applies every source row. For paymentPlanSync that insertRow forwards to
       	// deleteRow, and each upsert passes false so nothing commits mid-copy.
       	kon_rs = SynchronizeRow.readRowList( fbdb, "PaymentPlan", keys, keyMapper, false );
       	DocSynchronizer.paymentPlanSync.insertRow( mydb, keys, keyMapper, false);
		while( kon_rs.next() ) {
			DataRecord row = kon_rs.getRecord();
			DocSynchronizer.paymentPlanSync.upsertRecord(mydb, row, keyMapper, false);
		}
		kon_rs.close();			
		 
       	kon_rs = SynchronizeRow.readRowList( fbdb, "ReceiptBill", keys, keyMapper, false );
       	DocSynchronizer.receiptBillSync.insertRow( mydb, keys, keyMapper, false);
		while( kon_rs.next() ) {
			DataRecord row = kon_rs.getRecord();
			DocSynchronizer.receiptBillSync.copy(mydb, row, keyMapper, false);
		}
		kon_rs.close();			

       	kon_rs = SynchronizeRow.readRowList( fbdb, "AddReceiptOperator", keys, keyMapper, false );
       	
       	DocSynchronizer.addReceiptOperatorSync.insertRow( mydb, keys, keyMapper, false);
		while( kon_rs.next() ) {
			DataRecord row = kon_rs.getRecord();
			DocSynchronizer.addReceiptOperatorSync.applyRow( fbdb, mydb, row, keyMapper, false );
		}
		kon_rs.close();			
				
       	// ReceiptPointsParam's insertRow is called before ReceiptPoints rows are applied, and its
       	// own rows are applied only after them.
       	DocSynchronizer.receiptPointsParamSync.insertRow( mydb, keys, keyMapper, false);
	   	kon_rs = SynchronizeRow.readRowList( fbdb, "ReceiptPoints", keys, keyMapper, false );
	   	DocSynchronizer.receiptPointsSync.insertRow( mydb, keys, keyMapper, false);
		while( kon_rs.next() ) {
			DataRecord row = kon_rs.getRecord();
			DocSynchronizer.receiptPointsSync.applyRow(fbdb, mydb, row, keyMapper, false);
		}
		kon_rs.close();			

	   	kon_rs = SynchronizeRow.readRowList( fbdb, "ReceiptPointsParam", keys, keyMapper, false );
		while( kon_rs.next() ) {
			DataRecord row = kon_rs.getRecord();
			DocSynchronizer.receiptPointsParamSync.applyRow(fbdb, mydb, row, keyMapper, false);
		}
		kon_rs.close();			
		 
		kon_rs = SynchronizeRow.readRowList( fbdb, "ReceiptItem", keys, keyMapper, false );
		// docItemExtSync and receiptItemDetailSync get their insertRow calls here, before the
		// receipt items; their rows are applied later from DocItemExt and ReceiptItemRule.
		DocSynchronizer.docItemExtSync.insertRow( mydb, keys, keyMapper, false);
				
		DocSynchronizer.receiptItemDetailSync.insertRow( mydb, keys, keyMapper, false);

		DocSynchronizer.receiptItemSync.insertRow( mydb, keys, keyMapper, false);
		while( kon_rs.next() ) {
			DataRecord row = kon_rs.getRecord();
			DocSynchronizer.receiptItemSync.applyRow(fbdb, mydb, row, keyMapper, false);
		}
		kon_rs.close();			

		
	   	kon_rs = SynchronizeRow.readRowList( fbdb, "ReceiptItemRule", keys, keyMapper, false );
		while( kon_rs.next() ) {
			DataRecord row = kon_rs.getRecord();
			// ReceiptItemRule rows are applied through receiptItemDetailSync.
			DocSynchronizer.receiptItemDetailSync.applyRow(fbdb, mydb, row, keyMapper, false);
		}
		kon_rs.close();			
		
	   	kon_rs = SynchronizeRow.readRowList( fbdb, "ReceiptToReceipt", keys, keyMapper, false );
	   	DocSynchronizer.receiptToReceiptSync.insertRow( mydb, keys, keyMapper, false);

		while( kon_rs.next() ) {
			DataRecord row = kon_rs.getRecord();
			DocSynchronizer.receiptToReceiptSync.applyRow(fbdb, mydb, row, keyMapper, false);
		}
		kon_rs.close();			

       	kon_rs = SynchronizeRow.readRowList( fbdb, "ReceiptCoupon", keys, keyMapper, false );
       	DocSynchronizer.receiptCouponSync.insertRow( mydb, keys, keyMapper, false);
		while( kon_rs.next() ) {
			DataRecord row = kon_rs.getRecord();
			DocSynchronizer.receiptCouponSync.copy(mydb, row, keyMapper, false);
		}
		kon_rs.close();			

       	kon_rs = SynchronizeRow.readRowList( fbdb, "ReceiptCurrency", keys, keyMapper, false );
       	DocSynchronizer.receiptCurrencySync.insertRow( mydb, keys, keyMapper, false);
		while( kon_rs.next() ) {
			DataRecord row = kon_rs.getRecord();
			DocSynchronizer.receiptCurrencySync.applyRow( fbdb, mydb, row, keyMapper, false );
		}
		kon_rs.close();			
		
       	kon_rs = SynchronizeRow.readRowList( fbdb, "ReceiptVat", keys, keyMapper, false );
       	DocSynchronizer.receiptVatSync.insertRow( mydb, keys, keyMapper, false);
		while( kon_rs.next() ) {
			DataRecord row = kon_rs.getRecord();
			DocSynchronizer.receiptVatSync.copy(mydb, row, keyMapper, false);
		}
		kon_rs.close();			
		
       	kon_rs = SynchronizeRow.readRowList( fbdb, "ReceiptDescription", keys, keyMapper, false );
       	DocSynchronizer.receiptDescriptionSync.insertRow( mydb, keys, keyMapper, false);
		while( kon_rs.next() ) {
			DataRecord row = kon_rs.getRecord();
			DocSynchronizer.receiptDescriptionSync.copy(mydb, row, keyMapper, false);
		}
		kon_rs.close();			

       	kon_rs = SynchronizeRow.readRowList( fbdb, "DocExt", keys, keyMapper, false );
       	DocSynchronizer.docExtSync.insertRow( mydb, keys, keyMapper, false);
		while( kon_rs.next() ) {
			DataRecord row = kon_rs.getRecord();
			DocSynchronizer.docExtSync.applyRow( fbdb, mydb, row, keyMapper, false );			
		}
		kon_rs.close();			

		kon_rs = SynchronizeRow.readRowList( fbdb, "DocItemExt", keys, keyMapper, false );
		while( kon_rs.next() ) {
			DataRecord row = kon_rs.getRecord();
			DocSynchronizer.docItemExtSync.applyRow( fbdb, mydb, row, keyMapper, false );
		}
		kon_rs.close();			
        
		try {
				// Runs after every child table is copied, with b true.
				applyReceiptType(receiptKey, mydb, true, keyMapper );
		} catch (DatabaseException e) {
			e.printStackTrace();
			throw new PosPremiumException(e.getMessage(), e);
		} catch (ConfigException e) {
			e.printStackTrace();
			throw new PosPremiumException(e.getMessage(), e);
		}
		
		// false keeps the sequence update inside the transaction; commitptf is handled in finally.
		if (mydb.getDbType() == DbType.POSTGRESQL) loadRows( mydb, keyMapper, false );
		
		
    } catch ( RecordException ren ) {
      // Wraps only RecordException; PosPremiumException from the steps above propagates unchanged.
      throw new PosPremiumException( "[PosPremium:SynchronizeDoc:copy] Jakis blad z odczytem z UdrStruct ", ren );
    } finally {
      if (commitptf) {
        fbdb.endTransaction();
        mydb.endTransaction();
      }
    }
  }
  
  /**
   * Forwards to deleteRow for Receipt.
   */
  @Override
  public void insertRow( DbConnection3 mydb, DataRecord fbrow, IdentifierFactory keyMapper, boolean commitptf) throws PosPremiumException {
    deleteRow( mydb, "Receipt", fbrow, keyMapper, commitptf );
  }  
  
  /**
   * Runs the copy without committing, repeats the PostgreSQL sequence update, and ends only mydb's
   * transaction when commitptf is set.
   */
  @Override
  public void applyRow( DbConnection3 fbdb, DbConnection3 mydb, DataRecord fbrow, IdentifierFactory keyMapper, boolean commitptf) throws PosPremiumException {
    applyRow( fbdb, mydb, fbrow, keyMapper, false, false );
	if (mydb.getDbType() == DbType.POSTGRESQL) loadRows( mydb, keyMapper, false );
    if (commitptf) mydb.endTransaction();
  }
  
  /**
   * Binds keys[1] to ReceiptId and keys[0] to PosId; e.g. [3, 120] reads receipt 120 on pos 3. The
   * transaction is ended in finally when b is set.
   */
  public DataRecord findReceipt(DbConnection3 mydb, ProductRef2 fre, IdentifierFactory keyMapper, boolean b) throws DbException, RecordException {
  	DataRecord result = null;
  	String query = "SELECT * FROM Receipt WHERE ReceiptId= ? and PosId = ?";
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
 
  /**
   * Moves the ReceiptId sequence of Receipt forward; commitptf is passed on to updateSequence.
   */
  @Override
  void loadRows( DbConnection3 mydb, IdentifierFactory keyMapper, boolean commitptf ) throws PosPremiumException {
    updateSequence( mydb, "Receipt", "ReceiptId", keyMapper, commitptf );
  }
}
