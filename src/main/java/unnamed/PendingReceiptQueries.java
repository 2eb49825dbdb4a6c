/*
 * Builds the SQL and named-parameter lists for the Receipt table's EDI pending workflow: listing
 * pending receipts, assembling one receipt's EDI data, and updating its pending, active, type and
 * operator columns. Queries run through NamedQueryParams with parameters collected in an
 * ArrayList, and receipt identifiers are turned by IdentifierFactory into a (PosId, ReceiptId)
 * integer pair. The four update builders differ only in which optional columns they set, and the
 * two update methods pick one depending on whether an operator is given. getEdiReceiptData closes
 * the connection in its finally block when closeSession is set, while the update methods hand that
 * flag to NamedQueryParams.execute.
 */
package unnamed;

import java.util.ArrayList;

class PendingReceiptQueries {
	/**
	 * Selects active receipts with a given IsPending value, newest ReceiptId first; the caller
	 * must bind :IsPending.
	 */
	static String pendingReceiptsSql ="SELECT * FROM Receipt WHERE IsPending=:IsPending AND IsActive=1 ORDER BY ReceiptId DESC";

	/**
	 * Sets LastUpdate to the server time with getdate(), writes the fixed owner 'EdiImport', and
	 * targets one row by PosId and ReceiptId; it needs the IsPending, posId and receiptId
	 * parameters.
	 */
	static String pendingOwnerUpdateSql () {

		StringBuilder buf = new StringBuilder();

		buf.append( "UPDATE Receipt Set " );
		buf.append( "LastUpdate = getdate(), " );
		buf.append( "IsPending = :IsPending , " );
		buf.append( "PendingOwner = 'EdiImport' " );
		buf.append( "WHERE PosId = :posId " );
		buf.append( "AND ReceiptId =:receiptId");

		return buf.toString();
	}

	/**
	 * Same row key and owner stamp as pendingOwnerUpdateSql, but it also writes IsActive and Type,
	 * so IsActive and docType must be bound as well.
	 */
	static String activeTypeUpdateSql () {

		StringBuilder buf = new StringBuilder();

		buf.append( "UPDATE Receipt Set " );
		buf.append( "LastUpdate = getdate(), " );
		buf.append( "IsPending = :IsPending , " );
		buf.append( "IsActive = :IsActive, " );
		buf.append( "Type=:docType, " );
		buf.append( "PendingOwner = 'EdiImport' " );
		buf.append( "WHERE PosId = :posId " );
		buf.append( "AND ReceiptId =:receiptId");

		return buf.toString();
	}

	/**
	 * The pending-owner update with OperatorId added; used when an operator is known.
	 */
	static String operatorUpdateSql () {

		StringBuilder buf = new StringBuilder();

		buf.append( "UPDATE Receipt Set " );
		buf.append( "LastUpdate = getdate(), " );
		buf.append( "IsPending = :IsPending , " );
		buf.append( "PendingOwner = 'EdiImport', " );
		buf.append( "OperatorId = :OperatorId " );
		buf.append( "WHERE PosId = :posId " );
		buf.append( "AND ReceiptId =:receiptId");

		return buf.toString();
	}

	/**
	 * Combines both variants, writing the pending flag, active flag, type and operator in one
	 * statement.
	 */
	static String activeTypeOperatorUpdateSql () {

		StringBuilder buf = new StringBuilder();

		buf.append( "UPDATE Receipt Set " );
		buf.append( "LastUpdate = getdate(), " );
		buf.append( "IsPending = :IsPending , " );
		buf.append( "IsActive= :IsActive, " );
		buf.append( "Type=:docType, " );
		buf.append( "PendingOwner = 'EdiImport', " );
		buf.append( "OperatorId = :OperatorId " );
		buf.append( "WHERE PosId = :posId " );
		buf.append( "AND ReceiptId =:receiptId");

		return buf.toString();
	}
	
	/**
	 * 
	 * @param dbcp - polaczenie z baza
	 * @param dbSatelliteId - stanowisko (PosId) lub null
	 * @param pt -ReceiptTypes 
	 * @param rgb - translator identyfikatorow
	 * @return kursor na liste dokumentow oczekujacych
	 * @throws DbException
	 */
	
	static RecordCursor findPendingReceipts (
			DbConnection3 dbcp ,
			ProductRef2 dbSatelliteId , 
			int [] pt ,
			IdentifierFactory rgb 
			) throws DbException {
		
		String sql = "" ;
		ArrayList queryParams = new ArrayList<>() ;
		
		// pt[0] chooses the base query, so pt needs at least one element; -1 selects receipts
		// marked by a ReceiptDescription row of type 25 with text '1' instead of by IsPending.
		if (pt[0] != -1) {
			
			sql = sql	+ "SELECT Receipt.*, DocExt.ExternalDocNumber,DocExt.Status,Operator.FamilyName FROM Receipt " + 
						"LEFT JOIN DocExt ON (Receipt.ReceiptId = DocExt.ReceiptId AND Receipt.PosId = DocExt.PosId) " + 
						"LEFT JOIN Operator ON (Receipt.OperatorId = Operator.OperatorId) " + 
						"WHERE IsPending = 1 AND Receipt.IsActive=1 AND Type NOT IN (1017, 1018)";
			
		} else {
			
			// The WHERE conditions on ReceiptDescription columns drop rows that have no matching
			// description, so this LEFT JOIN acts like an inner join; this branch also excludes
			// types 1008 and 1004.
			sql = sql	+ "SELECT Receipt.*, DocExt.Status, DocExt.ExternalDocNumber,"
							+ "Operator.FamilyName FROM Receipt "
							+ "LEFT JOIN ReceiptDescription on (Receipt.ReceiptId = ReceiptDescription.ReceiptId) "
							+ "LEFT JOIN Operator ON (Receipt.OperatorId = Operator.OperatorId) "
							+ "LEFT JOIN DocExt ON (Receipt.receiptId = DocExt.ReceiptId AND Receipt.PosId = DocExt.PosId) "
							+ "WHERE (ReceiptDescription.DescType = 25 AND ReceiptDescription.Description='1') "
							+ "AND Receipt.IsActive = 1 AND Type NOT IN (1017, 1018, 1008,1004)"; 							
		}
		// Only a positive first element adds a type filter; 0 or another negative keeps the plain
		// pending query. Each entry gets its own named parameter: pt = {5, 7} appends " AND
		// receipt.type in ( :DocType0,:DocType1 ) " with DocType0=5 and DocType1=7.
		if ( pt[0] > 0) {
			
			String prefix = sql + " AND " ;
			sql = prefix + " receipt.type in ( " ;
			for(int i=0;i<pt.length;i++) {
				queryParams.add ( NamedQueryParams.param( "DocType"+i  , pt[i] )) ;
				if (i>0) {
					sql = sql + "," ;
				}
				sql = sql +":DocType"+i;
			}
			sql = sql + " ) " ;
		}
		
		// A null position lists receipts from all positions; otherwise the identifier is
		// translated to its integer PosId.
		if( dbSatelliteId != null ) {
			
			queryParams.add ( NamedQueryParams.param( "PosId", rgb.getIntValue(dbSatelliteId) ) ) ;
			String prefix = sql + " AND " ;
			sql = prefix + " receipt.posId = :PosId " ;
		}
		
		sql = sql + " ORDER BY Receipt.Creation  DESC";
		// Rows are turned into ReceiptRowMapper's 19-column records, which run further lookups on
		// the same connection.
		return NamedQueryParams.query ( dbcp , sql , queryParams , new ReceiptRowMapper(rgb,dbcp), true );
	}
		
		
	static DataRecord getEdiReceiptData(DbConnection3 dbcp, ProductRef2 documentId, IdentifierFactory reguidbuild, boolean closeSession) throws ServiceException {
		DataRecord linkedDocuments = null;
		try {
			DataRecord document = ReceiptQueries.buildDocument(documentId, dbcp, reguidbuild, false, false,null);
			RecordList linkedDocs = document.getList("ConnectedDocumentTable");
			String ediOriginalClearedDocumentNumber="";
			// Only links whose Type is 1 are loaded; the last one with a non-empty
			// ExternalDocNumber wins, and "" stays when none has one.
			for (int i = 0;i<linkedDocs.size();i++) {
				DataRecord drec = (DataRecord) linkedDocs.get(i);
				if (drec.has("Type") && drec.getInteger("Type") == 1){
					linkedDocuments = ReceiptQueries.loadDocument(drec.getRef("DocId"), dbcp, reguidbuild,false);
					if (linkedDocuments.getString("ExternalDocNumber")!=null && linkedDocuments.getString("ExternalDocNumber").length()>0)
						ediOriginalClearedDocumentNumber=linkedDocuments.getString("ExternalDocNumber");
				}
			}
			// These extra fields are merged into the document record, and consumers read the
			// cleared number under exactly this key.
			DataMap extendedDetails = new DataMap();
			extendedDetails.put("EdiOrginalClearedDocumentNumber",ediOriginalClearedDocumentNumber );
			// Customer fields are added only for a non-null CustomerId; Name is always put once
			// the customer is found, and each other field is copied only when present and
			// non-null.
			if (document.hasField("CustomerId") && document.getRef("CustomerId") != null && !document.getRef("CustomerId").isNull()) {
				DataRecord dbCustomer = pl.com.galnolix.pos72db.CustomerDataExchange.readCustomerById(document.getRef("CustomerId"), dbcp, reguidbuild, false, false );
				if (dbCustomer != null ) {
					
					extendedDetails.put("ReceipientName", dbCustomer.getString ("Name") ) ;
					if (dbCustomer.hasField ("ZIPCode") && dbCustomer.getString("ZIPCode")!=null) extendedDetails.put("RecipientPostalCode", dbCustomer.getString ("ZIPCode") ) ;
					if (dbCustomer.has("City") && dbCustomer.getString("City")!=null ) extendedDetails.put("RecipientTown", dbCustomer.getString("City") ) ;
					if (dbCustomer.has("Street") && dbCustomer.getString("Street")!=null) extendedDetails.put("RecipientStreet", dbCustomer.getString("Street") ) ;
					if (dbCustomer.has("NIP") && dbCustomer.getString("NIP")!=null) extendedDetails.put("RecipientNip", dbCustomer.getString("NIP") ) ;
					if (dbCustomer.has("BankAccount") && dbCustomer.getString("BankAccount")!=null) extendedDetails.put("RecipientBankingAccount", dbCustomer.getString("BankAccount") ) ;
					if (dbCustomer.has("PhoneNumber") && dbCustomer.getString("PhoneNumber")!=null) extendedDetails.put("RecipientPhoneNumber", dbCustomer.getString("PhoneNumber") ) ;
									
				}

			}
			return RecordUtils.merge(document, extendedDetails);
		} catch (RecordException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		} catch (DbException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		} catch (DatabaseException ex) {
			throw new ServiceException(ex.getMessage(), ex);
		} finally {
			if(closeSession) 
				dbcp.close() ; 
		}
	}
	
	/**
	 * 
	 * @param dbcp
	 * @param receiptId , guid of receipt to update
	 * @param reguidbuild , guid translator
	 * @param isPending , isPending flag
	 * @param isActive , isActive flag
	 * @param docType , document type of document to update
	 * @param closeSession
	 * @throws ServiceException 
	 */
	static void updatePendingReceipt(DbConnection3 dbcp, ProductRef2 receiptId, IdentifierFactory reguidbuild, int isPending, int isActive, ProductRef2 operatorId, int docType, boolean closeSession) throws ServiceException {

		try {
			ArrayList xx = new ArrayList<>() ;
			// The receipt identifier decodes to a pair: element 0 is the position id and element 1
			// the receipt number.
			int [] receiptNo=reguidbuild.getIntArrayValue(receiptId);
			xx.add ( NamedQueryParams.param( "PosId", receiptNo[0]) );
			xx.add ( NamedQueryParams.param( "ReceiptId" ,receiptNo[1] )) ;
			xx.add ( NamedQueryParams.param( "IsPending" ,isPending )) ;
			xx.add ( NamedQueryParams.param( "IsActive" ,isActive )) ;
			xx.add ( NamedQueryParams.param( "DocType" ,docType )) ;
			// With an operator the statement also writes OperatorId; without one that column is
			// left as it is.
			if (operatorId != null) {
				xx.add ( NamedQueryParams.param( "OperatorId", reguidbuild.getIntValue(operatorId) ) ) ;
				NamedQueryParams.execute(dbcp, activeTypeOperatorUpdateSql(), xx ,"", closeSession);
			} else {
				NamedQueryParams.execute(dbcp, activeTypeUpdateSql(), xx ,"", closeSession);
			}
			
		} catch (RecordException e) {
			throw new ServiceException(e.getMessage(), e);
		} catch (DbException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}
	
	/**
	 * Like updatePendingReceipt, but IsActive and Type stay untouched; only the pending flag, the
	 * owner stamp and, optionally, the operator change.
	 */
	static void updatePendingOwner(DbConnection3 dbcp, ProductRef2 receiptId, IdentifierFactory reguidbuild, int isPending, ProductRef2 operatorId, boolean closeSession) throws ServiceException {

		try {
			ArrayList xx = new ArrayList<>() ;
			int [] receiptNo=reguidbuild.getIntArrayValue(receiptId);
			xx.add ( NamedQueryParams.param( "PosId", receiptNo[0]) );
			xx.add ( NamedQueryParams.param( "ReceiptId" ,receiptNo[1] )) ;
			xx.add ( NamedQueryParams.param( "IsPending" ,isPending )) ;
			if (operatorId != null) {
				xx.add ( NamedQueryParams.param( "OperatorId", reguidbuild.getIntValue(operatorId) ) ) ;
				NamedQueryParams.execute(dbcp, operatorUpdateSql(), xx ,"", closeSession);
			} else {
				NamedQueryParams.execute(dbcp, pendingOwnerUpdateSql(), xx ,"", closeSession);
			}
			
		} catch (RecordException e) {
			throw new ServiceException(e.getMessage(), e);
		} catch (DbException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}
}
