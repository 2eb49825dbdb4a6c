/*
 * Database controller that writes POS documents into the premium database and creates derived
 * documents through the DbLibDocument library. Connections come from a SessionSupplier.
 * postDocument wraps one transaction around the shared writeDocuments sequence, while writeSource
 * runs that sequence on a connection the caller already controls. Most document calls pass the
 * stored branch and dialect through and turn library DbException and ConnectionException into
 * DatabaseException. Document numbering goes either to an optional DataListener set through
 * setDataSource or to the database counters, and forwardUpdate always updates the database. Stock
 * queries return fixed answers without touching the database.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.pos72db.DbLibDocument;
import pl.com.galnolix.pos72db.DocumentFormulaType;
import pl.com.galnolix.pos72db.ReceiptDbLib;
import pl.com.galnolix.pos72db.VatRateKey;

import unnamed.ReceiptLotWriter;
import unnamed.ReceiptLotBatch;
import unnamed.DataListener;
import unnamed.ReceiptSource;
import unnamed.DatabaseException;
import unnamed.DataRequest;
import unnamed.AccessLevel;
import unnamed.DbException;
import unnamed.DbCommitException;
import unnamed.DbConnection3;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.IdentifierFactory;
import unnamed.DatePeriod;
import unnamed.Amount;
import unnamed.AmountFactory;

/**
 * Each instance is bound to one supplier, dialect, branch and lot-writing mode.
 */
class PosPremiumDocumentHandler implements PospremiumDbController {

	private SessionSupplier connectionProvider;
	private IdentifierFactory context;
	private String branch;
	private DataListener listener;
	/**
	 * Passed to ReceiptLotWriter.applyLots for every batch written.
	 */
	private int mode = 0;
	
	PosPremiumDocumentHandler(SessionSupplier supplier, IdentifierFactory dialect, String branch, int mode) {
		this.connectionProvider = supplier;
		context = dialect;
		this.branch = branch;
		this.mode = mode;
	}
	
	@Override
	public void postDocument( ReceiptSource source, ReceiptSource source2, ArrayList<ReceiptLotBatch> lots ) throws DatabaseException {
		DbConnection3 connection = null;
		try {
			connection = connectionProvider.getSession();
			connection.beginTransaction();
			this.writeDocuments(source, source2, lots, connection);
			connection.commit();
		} catch( Throwable e1 ) {
			// Errors from the rollback itself are dropped so that the original failure is the one
			// reported.
			try { if( connection != null ) connection.rollback(); } catch( ConnectionException2 | java.sql.SQLException e2) { 	}
			// Because Throwable is caught, Errors and runtime exceptions also reach the caller as
			// DatabaseException, keeping their message and cause.
			throw new DatabaseException(e1.getMessage(),e1);
		} finally {
			if( connection != null ) connection.close();
		}
	}
	
	@Override
	public void writeSource( ReceiptSource source, ArrayList<ReceiptLotBatch> lots, boolean salary,DbConnection3 connection) throws DatabaseException {
		try {
			this.writeDocuments(source, null, lots, connection);
		} catch( Throwable e1 ) {
			throw new DatabaseException(e1.getMessage(),e1);
		} 
	}
	
	/**
	 * Order: the main entry with its description first, then each batch's receipt entry followed
	 * by its lots, then the existing-lot pass, and last the optional second source. Every step
	 * uses the same connection, so one rollback undoes all of them.
	 */
	private void writeDocuments( ReceiptSource source, ReceiptSource source2, ArrayList<ReceiptLotBatch> lots, DbConnection3 connection) throws Exception {
		pl.com.galnolix.pos72db.DbLibDocument.saveEntry(source.getReceiptRef(), source.getDescription(), connection);

		boolean isArticles = false;
		for( ReceiptLotBatch batch : lots ) {
			pl.com.galnolix.pos72db.DbLibDocument.saveEntry( batch.getReceipt(), "",connection);		
			// applyExistingLots runs at most once, after all batches, and only if at least one
			// applyLots call returned true. With an empty lots list it never runs.
			if( ReceiptLotWriter.applyLots(connection,batch, context,mode) ) {
				isArticles = true;
			}					
		}
		if( isArticles ) {
			ReceiptLotWriter.applyExistingLots(source, lots, connection, context);
		}		
		
		if( source2 != null ) {
			pl.com.galnolix.pos72db.DbLibDocument.saveEntry(source2.getReceiptRef(), "",connection);			
		}				
	}	
	
	@Override
	public void updateStock( List<VatRateKey> keys ) {
		
	}
	
	@Override
	public DataRecord releaseDocument(DataRecord record, DataRecord record2, pl.com.galnolix.pos72db.DocumentFormulaType formulaType, ProductRef2 ref, ProductRef2 ref2, boolean unique) throws DatabaseException, DbException, ConnectionException {
		// Unlike the methods below, DbException and ConnectionException are thrown to the caller
		// here without wrapping.
		return pl.com.galnolix.pos72db.DbLibDocument.createDocument(record, record2, formulaType, connectionProvider.getSession(), branch, ref, ref2, unique);
	}
	
	@Override
	public DataRecord closeDocument(DataRecord record, ProductRef2 ref, ProductRef2 ref2, boolean unique) throws DatabaseException {
		try {
			return pl.com.galnolix.pos72db.DbLibDocument.processRecord(record, connectionProvider.getSession(), branch, ref, ref2, unique);
		} catch (DbException dbEx) {
			throw new DatabaseException(dbEx.getMessage(),dbEx);
		} catch (ConnectionException connEx) {
			throw new DatabaseException(connEx.getMessage(),connEx);
		}
	}
	
	@Override
	public DataRecord reopenDocument(DataRecord record, ProductRef2 ref, ProductRef2 ref2, boolean unique) throws DatabaseException {
		try {		
			// A note is created with the NOTAOBCIAZENIOWA formula type and the stored branch and
			// dialect.
			return pl.com.galnolix.pos72db.DbLibDocument.createNote(record, pl.com.galnolix.pos72db.DocumentFormulaType.NOTAOBCIAZENIOWA,connectionProvider.getSession(), branch, ref, ref2, true,null,context,false,unique);
		} catch(DbException dbEx) {
			throw new DatabaseException(dbEx.getMessage(),dbEx);
		} catch (ConnectionException connEx) {
			throw new DatabaseException(connEx.getMessage(),connEx);			
		}
	}

	@Override
	public DataRecord cancelDocument(DataRecord record, ProductRef2 ref, ProductRef2 ref2, boolean unique) throws DatabaseException {
		try {		
			// The issue document is created with the WYDANIE_PREZENTU formula type.
			return pl.com.galnolix.pos72db.DbLibDocument.createIssue(record, pl.com.galnolix.pos72db.DocumentFormulaType.WYDANIE_PREZENTU,connectionProvider.getSession(), branch, ref, ref2, true,null,context,false,unique);
		} catch(DbException dbEx) {
			throw new DatabaseException(dbEx.getMessage(),dbEx);
		} catch (ConnectionException connEx) {
			throw new DatabaseException(connEx.getMessage(),connEx);			
		}
	}

	@Override
	public DataRecord confirmDocument(DataRecord record, ProductRef2 ref1, ProductRef2 ref2, boolean unique) throws DatabaseException {
		try {		
			// The intake document is created with the PRZYJECIE_ZUZYTYCH_OPAKOWAN formula type.
			return pl.com.galnolix.pos72db.DbLibDocument.createIntake(record, pl.com.galnolix.pos72db.DocumentFormulaType.PRZYJECIE_ZUZYTYCH_OPAKOWAN,connectionProvider.getSession(), branch, ref1, ref2, true,null,context,false,unique);
		} catch(DbException dbEx) {
			throw new DatabaseException(dbEx.getMessage(),dbEx);
		} catch (ConnectionException connEx) {
			throw new DatabaseException(connEx.getMessage(),connEx);			
		}
	}

	@Override
	public DataRecord getPrice(ProductRef2 ref1, StockCache cache, boolean buyPrice, boolean unique) throws DatabaseException {
		// The dialect comes from PremiumRegistry on each call rather than from the stored context,
		// and this handler is passed to the product read as the controller.
		return ProductDbAccess.readProductById(PremiumRegistry.getDialect(),ref1, connectionProvider.getSession(), false, null, cache, buyPrice, true, this,unique);
	}
	
	@Override
	public DataRecord saveSale(DataRecord record, ProductRef2 ref, ProductRef2 ref2, boolean unique) throws DatabaseException {
		try {		
			return pl.com.galnolix.pos72db.DbLibDocument.createRecord(record, connectionProvider.getSession(), branch, ref, ref2, true,null,context,false,true,unique);
		} catch(DbException dbEx) {
			throw new DatabaseException(dbEx.getMessage(),dbEx);
		} catch (ConnectionException connEx) {
			throw new DatabaseException(connEx.getMessage(),connEx);			
		}
	}	
	
	@Override
	public void postDocumentById( ProductRef2 ref, boolean unique) throws DatabaseException {
		try {		
			// Despite its name, the method calls the library's cancelDocument. Only DbException is
			// wrapped.
			pl.com.galnolix.pos72db.DbLibDocument.cancelDocument(ref, connectionProvider.getSession(), branch, true,null,context,false,true,unique);
		} catch(DbException dbEx) {
			throw new DatabaseException(dbEx.getMessage(),dbEx);
		}
	}
	
	@Override
	public Amount getAvailability(ProductRef2 ref) {
		// A constant answer, whatever product is asked for.
		return AmountFactory.DEFAULT;
	}

	@Override
	public boolean checkAvailability(ProductRef2 ref, Amount amount, boolean unique) {
		return false;
	}

	@Override
	public AccessLevel getAccessLevel() {
		return AccessLevel.NO;
	}

	@Override
	public void setDataSource(DataListener dataListener) {
		// Once set, this listener takes over numbering in allocateDocumentCounter and
		// countDocuments and is also told of each forwardUpdate. Passing null switches numbering
		// back to the database.
		listener = dataListener;
	}

	@Override
	public boolean getRemoteStock() {
		return false;
	}

	@Override
	public boolean updateQuantityAfterCancellation(ProductRef2 ref, ProductRef2 ref2, DbConnection3 connection, IdentifierFactory cont, String branchName) {
		return false;
	}
	
	@Override
	public int allocateDocumentCounter(DataRequest r, int number, DatePeriod p, boolean mode, boolean local) throws DatabaseException {
		try {
			// With a listener set, the number comes from the listener alone and the database is not
			// queried.
			if( listener != null ) {
				return listener.getNextNumber(this.toDocumentType(r), number);
			} else {
				// The request is mapped by PosPremiumSupport.toDbRequest and then
				// ReceiptDbLib.docTypeToCode to the counter code for the given period.
				return pl.com.galnolix.pos72db.DbLibDocument.allocateDocumentCounterForType(ReceiptDbLib.docTypeToCode(PosPremiumSupport.toDbRequest(r)), number, p, connectionProvider.getSession(), true, true);
			}
		} catch(DbException dbEx) {
			throw new DatabaseException(dbEx.getMessage(),dbEx);
		} catch (DbCommitException connEx) {
			throw new DatabaseException(connEx.getMessage(),connEx);			
		}
	}

	@Override
	public int countDocuments(DataRequest r, int number, DatePeriod p) throws DatabaseException {
		try {
			if( listener != null ) {
				// With a listener set, the count comes from the listener alone. Only DbException
				// is wrapped here.
				return listener.getNumberCount(this.toDocumentType(r), number);
			} else {
				// Reads the database counter for the same mapped code and period that
				// allocateDocumentCounter uses.
				return pl.com.galnolix.pos72db.DbLibDocument.getDocumentCounter(ReceiptDbLib.docTypeToCode(PosPremiumSupport.toDbRequest(r)), number, p, connectionProvider.getSession(), true, true);
			}
		} catch (DbException dbEx) {
			throw new DatabaseException(dbEx.getMessage(), dbEx);
		}
	}

	@Override
	public void forwardUpdate(DataRequest r, int number, DatePeriod p, int mode ) throws DatabaseException {
		try {
			// Unlike allocate and count, a set listener does not replace the database: it is
			// notified first and the database counter is updated as well.
			if( listener != null ) {
				listener.updateNumber(this.toDocumentType(r), number, p, mode);
			} 
			DbLibDocument.linkReceiptCounter(ReceiptDbLib.docTypeToCode(PosPremiumSupport.toDbRequest(r)), number, p, mode, connectionProvider.getSession(), true, true );
		} catch(DbException dbEx) {
			throw new DatabaseException(dbEx.getMessage(),dbEx);
		} catch (DbCommitException connEx) {
			throw new DatabaseException(connEx.getMessage(),connEx);			
		}
	}
	
	/**
	 * Maps a request to the formula type the listener uses. Several requests share a type: NONE,
	 * RECLAMATION and INTERNAL_DELIVERY_CORRECTION all give RESERVED, and PAY_OUT_REFUND gives
	 * RECEIPTREFUND like RECEIPT_REFUND. A null r throws NullPointerException at the switch.
	 */
	public static DocumentFormulaType toDocumentType( DataRequest r) {
		switch( r ) {
		case NONE: return DocumentFormulaType.RESERVED;
		case RECEIPT_REFUND: return DocumentFormulaType.RECEIPTREFUND;
		case RECEIPT_EXTERNAL_RELEASE: return DocumentFormulaType.RECEIPTEXTERNALRELEASE;
		case RECEIPT_REFUND_INVOICE: return DocumentFormulaType.RECEIPTREFUNDINVOICE;
		case INVOICE_FOR_CUSTUMER: return DocumentFormulaType.INVOICEFORRECEIPT;
		case RECLAMATION: return DocumentFormulaType.RESERVED;
		case PAY_IN: return DocumentFormulaType.PAY_IN;
		case PAY_OUT_REFUND: return DocumentFormulaType.RECEIPTREFUND;
		case PAY_OUT: return DocumentFormulaType.PAY_OUT;
		case SHIFT_START: return DocumentFormulaType.DOCUMENT_ON_OPEN;
		case SHIFT_CLOSE: return DocumentFormulaType.DOCUMENT_ON_CLOSE;
		case INTERNAL_DELIVERY_CORRECTION: return DocumentFormulaType.RESERVED;
		// DAILY, DELETED_RECEIPT, NO_ACTIVE_RECEIPT and INACTIVE_RECEIPT all map to
		// CANCEL_RECEIPT.
		case DAILY: return DocumentFormulaType.CANCEL_RECEIPT;
		case BILLS: return DocumentFormulaType.BILLS;
		case RECEIPT: return DocumentFormulaType.NON_CANCEL_RECEIPT;
		case DOMESTIC_RELEASE: return DocumentFormulaType.DOMESTIC_RELEASE;
		case EXTERNAL_RELEASE: return DocumentFormulaType.EXTERNALRELEASE;
		case PRZESUNIECIE_TOAWRU_PRZECENIONEGO: return DocumentFormulaType.PRZESUNIECIE_TOWARU;
		case NOTA_OBCIAZENIOWA: return DocumentFormulaType.NOTAOBCIAZENIOWA;
		case NOTAOBCIAZENIOWA: return DocumentFormulaType.NOTAOBCIAZENIOWA;
		case DELETED_RECEIPT: return DocumentFormulaType.CANCEL_RECEIPT;
		case NO_ACTIVE_RECEIPT: return DocumentFormulaType.CANCEL_RECEIPT;
		case INACTIVE_RECEIPT: return DocumentFormulaType.CANCEL_RECEIPT;
		case FORMULA: return DocumentFormulaType.FORMULA;
		case FORMULA_CORRECTION: return DocumentFormulaType.FORMULA_CORRECTION;		
		case WYDANIE_PREZENTU: return DocumentFormulaType.WYDANIE_PREZENTU;
		case PRZYJECIE_ZUZYTYCH_OPAKOWAN: return DocumentFormulaType.PRZYJECIE_ZUZYTYCH_OPAKOWAN;		
		case FROZEN_RECEIPT: return DocumentFormulaType.FROZEN_RECEIPT;
		case INVOICE_VAT: return DocumentFormulaType.FAKTURA_VAT;		
		case RECEIPT_REFUND_450zl: return DocumentFormulaType.RECEIPT_REFUND_NIP_450zl;
		case OBROT_OPAKOWANIAMI_FV: return DocumentFormulaType.OBROT_OPAKOWANIAMI;
		}
		// Any request constant not listed above falls through to CANCEL_RECEIPT.
		return DocumentFormulaType.CANCEL_RECEIPT;
	}
}
