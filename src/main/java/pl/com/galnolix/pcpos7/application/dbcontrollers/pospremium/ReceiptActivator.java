/*
 * Records point-of-sale receipts and the documents derived from them in the database, and keeps
 * stock quantities in step. Stock is kept either in local stock tables through StockDbLib or in an
 * external DataListener set by setDataSource. postDocument and writeSource both run
 * activateDocuments, which activates each lot receipt, prunes ReceiptToReceipt links, settles
 * stock, activates the main document and then any related document. The create-document methods
 * create a record and, when syncMode is YES and synchronizeStock is set, push its quantities to
 * the listener. The counter methods choose between DbLibDocument counters and the listener by
 * documentMode. All fields are fixed by the constructor except stockManager.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pos72db.DbLibDocument;
import pl.com.galnolix.pos72db.DocumentFormulaType;
import pl.com.galnolix.pos72db.DocumentLink;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import pl.com.galnolix.pos72db.ProductDbLib;
import pl.com.galnolix.pos72db.StockDbLib;
import pl.com.galnolix.pos72db.VatRateKey;

import unnamed.AccessLevel;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.ConnectionException;
import unnamed.DataAccessException;
import unnamed.DataListener;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataRequest;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbException;
import unnamed.DocumentMode;
import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import unnamed.Logger;
import unnamed.NamedQueryParams;
import unnamed.ProductType;
import unnamed.ProductViewFactory;
import unnamed.QueryOptions;
import unnamed.ReceiptLotBatch;
import unnamed.ReceiptLotWriter;
import unnamed.ReceiptSource;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.ProductRef2;
import unnamed.RecordList;
import unnamed.RecordUtils;
import unnamed.TransactionException;
import unnamed.DbConnection3;

public class ReceiptActivator implements PospremiumDbController
{
	/**
	 * Source of database connections; most methods ask it for one per call instead of keeping a
	 * connection open.
	 */
	private SessionSupplier session;
	/**
	 * YES turns on locking, releasing and posting of stock during activation and document
	 * creation; NO also stops getPrice from reading stock.
	 */
	private AccessLevel syncMode;
	/**
	 * Store whose quantities StockDbLib reads, locks and changes.
	 */
	private ProductRef2 storeId;
	/**
	 * Converts identifiers to and from two-element int arrays, with PosId at index 0 and ReceiptId
	 * at index 1, as the SQL below uses them.
	 */
	private IdentifierFactory idConverter;
	private String operator;
	/**
	 * When set together with syncMode YES, the create-document methods pass false for local stock
	 * updates and push quantities to stockManager instead, so each document changes stock on one
	 * side only.
	 */
	private boolean synchronizeStock = false;
	/**
	 * Null until setDataSource is called; while null, most stock and counter calls go to the
	 * database.
	 */
	private DataListener stockManager;
	/**
	 * Read only by the counter methods, and only once stockManager is set.
	 */
	private DocumentMode documentMode;
	/**
	 * May be null; fixOperationDate checks it before logging, while activation logs through
	 * AppSettings.getLogger() instead.
	 */
	private Logger logger = null;
	/**
	 * When true, activation ends by running fixOperationDate on the main document.
	 */
	private boolean updateOperationDate = false;
	private int deviceId = 0;

	/**
	 * Stores every argument as given; stockManager stays null here.
	 */
	public ReceiptActivator(final Logger logger, final SessionSupplier session, final AccessLevel syncMode, final ProductRef2 storeId, final IdentifierFactory idConverter,
			final String operator, final DocumentMode documentMode, final boolean synchronizeStock, final int deviceId, final boolean updateOperationDate)
	{
		this.session = session;
		this.syncMode = syncMode;
		this.storeId = storeId;
		this.idConverter = idConverter;
		this.operator = operator;
		this.documentMode = documentMode;
		this.synchronizeStock = synchronizeStock;
		this.deviceId = deviceId;
		this.logger = logger;
		this.updateOperationDate = updateOperationDate;
	}

	/**
	 * Przy pierwszej aktywacji dokumentu z transakcyjna nalezy wywolac metode activate, wtedy zostanie zapisana transakcja. Pozostale dokumenty nalezy aktywowac przez
	 * {@link #activateDocument(ReceiptSource, ArrayList, boolean, TransactionalConnection) activateDocument}
	 */
	@Override
	public void postDocument(ReceiptSource document, ReceiptSource relatedDocument, ArrayList<ReceiptLotBatch> lots) throws DatabaseException
	{
		DbConnection3 connection = null;
		try
		{
			// Opens the transaction before any activation step, so the link deletions, stock
			// changes and activations are committed or rolled back together.
			connection = session.getSession();
			connection.beginTransaction();

			activateDocuments(document, relatedDocument, lots, connection);
			connection.commit();
		} catch (final Throwable ex)
		{
			try
			{
				if (connection != null)
					connection.rollback();
			} catch (final SQLException | unnamed.ConnectionException2 e)
			{
			}
			throw new DatabaseException(ex.getMessage(), ex);
		} finally
		{
			// Runs after either commit or rollback, so the connection taken from the session is
			// closed in every outcome.
			if (connection != null)
				connection.close();
		}

	}

	/**
	 * Nalezy uzywac tylko po wczesniejszym wykonaniu activate
	 * 
	 * @throws DatabaseException
	 */
	@Override
	public void writeSource(ReceiptSource document, ArrayList<ReceiptLotBatch> lots, boolean fromOnlineServiceSpool, DbConnection3 connection) throws DatabaseException
	{
		try
		{
			// Uses the caller's connection as it is, without beginning, committing or closing it,
			// so the caller owns the transaction. No related document is activated on this path.
			activateDocuments(document, null, lots, connection);
		} catch (final Throwable ex)
		{
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}

	private void activateDocuments(ReceiptSource document, ReceiptSource relatedDocument, ArrayList<ReceiptLotBatch> lots, DbConnection3 connection) throws Exception
	{
		// Set when applyLots reports a change for any lot; only then are the existing lots
		// reapplied at the end.
		boolean lotChanged = false;

		// usuniecie ReceiptToReceipt oraz uaktywnienie paragonow
		ArrayList<ProductRef2> lisaParagonow = new ArrayList<ProductRef2>();
		// The document's [PosId, ReceiptId]. The query reads it as the second side of the link,
		// and fixOperationDate reads it as the receipt key.
		int[] idDokumentu = idConverter.getIntArrayValue(document.getReceiptRef());

		// Collects the receipts linked to this document whose own Receipt row has Type 10. Because
		// the Receipt condition is in the WHERE clause, links with no matching Receipt row are
		// dropped despite the LEFT JOIN. Each collected pair stays a candidate for deletion unless
		// a lot activates it.
		final RecordCursor record2 = NamedQueryParams.query(connection, "select ReceiptToReceipt.PosId, ReceiptToReceipt.ReceiptId, ReceiptToReceipt.PosId2, ReceiptToReceipt.ReceiptId2, ReceiptToReceipt.Type "
				+ " from ReceiptToReceipt LEFT JOIN Receipt ON Receipt.ReceiptId = ReceiptToReceipt.ReceiptId AND Receipt.PosId = ReceiptToReceipt.PosId "
				+ " where ReceiptToReceipt.PosId2=" + Integer.toString(idDokumentu[0]) + " and ReceiptToReceipt.ReceiptId2 = " + Integer.toString(idDokumentu[1]) + " "
				+ " AND Receipt.Type = 10", NamedQueryParams.newParams(), (QueryOptions) null, false);

		while (record2.next())
		{
			final DataRecord dr = record2.getRecord();
			int[] id = new int[2];
			id[0] = RecordUtils.toInt(dr.getValue("PosId"));
			id[1] = RecordUtils.toInt(dr.getValue("ReceiptId"));
			lisaParagonow.add(idConverter.createIntArrayIdentifier(id));
		}
		record2.close();

		// lots must not be null, since the for-each would throw. With an empty list no lot is
		// activated and every collected link is deleted below.
		for (ReceiptLotBatch r : lots)
		{
			// aktywacja paragonu z lotem
			DbLibDocument.activateDocument(r.getReceipt(), "", connection);

			// Removes only the first entry equal to the lot receipt, so that link survives.
			// Example: links to A and B with a lot for A leave [B], and only B's links are
			// deleted.
			for (int f = 0; f < lisaParagonow.size(); f++)
				if (lisaParagonow.get(f).compareTo(r.getReceipt()) == 0)
				{
					lisaParagonow.remove(f);
					break;
				}

			AppSettings.getLogger().log(Level.INFO, "Aktywacja dokumentu receptury: " + r.getReceiptName() + " id = " + r.getReceipt());

			// Stock is moved only for enabled lots. On the stockManager path both flags are false,
			// so reverseStock never calls connection.close() and the shared connection stays usable
			// for the later steps.
			if (r.isEnabled())
				if (stockManager != null)
				{
					reverseStock(r.getReceipt(), r.getReceiptName(), storeId, connection, idConverter, false, false);
				} else
				{
					// Posts the lot receipt's quantities to the local stock on the shared
					// connection.
					StockDbLib.updateReceiptQuantities(r.getReceipt(), storeId, true, connection, idConverter, connection.getUid(), false, false, false);
				}

			// zapisanie lotow paragonu
			if (ReceiptLotWriter.applyLots(connection, r, idConverter, deviceId))
			{
				lotChanged = true;
			}
		}

		// usuniecie z ReceiptToReceipt powiazanych paragonow, ktore nie zostaly uaktywnione
		for (int r = 0; r < lisaParagonow.size(); r++)
		{
			int[] idParagonu = idConverter.getIntArrayValue(lisaParagonow.get(r));
			NamedQueryParams.execute(connection, "delete from ReceiptToReceipt where PosId=" + Integer.toString(idParagonu[0]) + " and ReceiptId=" + idParagonu[1], "", false);
		}

		// With stock synchronised, locked quantities are released first and the document's stock
		// is posted afterwards; otherwise the document is only activated.
		if (syncMode == AccessLevel.YES)
		{
			// zwolnienie zablokowanych towarow
			for (VatRateKey key : document.getLotKeys())
				if (stockManager != null)
				{
					stockManager.sell(toStockId(key.getVatRateId()), key.getDecimalHelper());
				} else
				{
					StockDbLib.removeLockedQuantity(key.getVatRateId(), storeId, key.getDecimalHelper(), true, connection, idConverter, operator, false, false, true, false);
				}

			if (stockManager != null)
			{
				// On the listener path the document is activated explicitly before its rows are
				// sent. Passing fiscalized true and manageTransaction false keeps the shared
				// connection open.
				DbLibDocument.activateDocument(document.getReceiptRef(), document.getDescription(), connection);
				AppSettings.getLogger().log(Level.INFO, "Aktywacja dokumentu: " + document.getDescription() + " id = " + document.getReceiptRef());

				reverseStock(document.getReceiptRef(), document.getDescription(), storeId, connection, idConverter, true, false);
			} else
			{
				// zaksiegowanie stanu magazynowego
				StockDbLib.updateDocumentState(document.getReceiptRef(), document.getDescription(), storeId, true, connection, idConverter, operator, document.isAdjustBlocked(), false);
				AppSettings.getLogger().log(Level.INFO, "Aktywacja dokumentu: " + document.getDescription() + " id = " + document.getReceiptRef());
			}
		} else
		{
			// aktywacja dokumentu dokumentu
			DbLibDocument.activateDocument(document.getReceiptRef(), document.getDescription(), connection);

			AppSettings.getLogger().log(Level.INFO, "Aktywacja dokumentu: " + document.getDescription() + " id = " + document.getReceiptRef());
		}

		// Runs after activation, so any date correction is part of the same transaction.
		if (updateOperationDate)
		{
			// poprawa daty sprzedazy, jesli miedzy dniem sprzedazy, a data utworzenia jest roznica minimum 2 dni
			fixOperationDate(connection, idDokumentu[0], idDokumentu[1]);
		}

		// Reapplies lots across the whole document only when at least one lot was written with a
		// change.
		if (lotChanged)
		{
			ReceiptLotWriter.applyExistingLots(document, lots, connection, idConverter);
		}

		// The related document is activated last, with an empty description, although the log line
		// shows its own description.
		if (relatedDocument != null)
		{
			DbLibDocument.activateDocument(relatedDocument.getReceiptRef(), "", connection);
			AppSettings.getLogger().log(Level.INFO, "Aktywacja dokumentu: " + relatedDocument.getDescription() + " id = " + relatedDocument.getReceiptRef());
		}
	}

	/**
	 * poprawa daty sprzedazy, jesli miedzy dniem sprzedazy, a data utworzenia jest roznica minimum 2 dni
	 */
	private void fixOperationDate(final DbConnection3 connection, final int posId, final int receiptId) throws DbException
	{
		// A missing receipt row is logged as SEVERE and leaves the data unchanged.
		DataRecord dr = NamedQueryParams.querySingle(connection, "select OperationDate, Creation from Receipt where PosId=" + Integer.toString(posId) + " and ReceiptId=" + Integer.toString(receiptId),
				NamedQueryParams.newParams(), (QueryOptions) null, false);

		if (dr == null)
		{
			if (logger != null)
			{
				logger.log(Level.SEVERE, "[poprawaOperationDate] Brak paragonu dla PosId=" + Integer.toString(posId) + " ReceiptId=" + Integer.toString(receiptId));
			}
			return;
		}

		final DatePeriod operDate = DateUtils.fromDate(dr.getDate("OperationDate"));
		final DatePeriod creation = DateUtils.fromDate(dr.getDate("Creation"));

		// Math.abs makes the direction irrelevant. Example: OperationDate three days before or
		// after Creation gives 3, which is at least 2, so OperationDate is set to Creation; a
		// one-day gap is kept.
		if (Math.abs(operDate.daysAfter(creation)) >= 2)
		{
			if (logger != null)
			{
				logger.log(Level.SEVERE, "[poprawaOperationDate] Poprawa paragonu: PosId=" + Integer.toString(posId) + " ReceiptId=" + Integer.toString(receiptId) + " OperationDate="
						+ operDate.toString() + " Creation=" + creation.toString());
			}
			NamedQueryParams.execute(connection, "update Receipt set OperationDate=Creation where PosId=" + Integer.toString(posId) + " and ReceiptId=" + Integer.toString(receiptId), "", false);
		}
	}

	@Override
	public void updateStock(List<VatRateKey> items) throws DatabaseException, ConnectionException
	{
		// Does nothing unless syncMode is YES. With synchronizeStock set, the quantities are
		// unlocked on the listener; otherwise StockDbLib updates the local quantities.
		if (this.syncMode == AccessLevel.YES)
		{
			if (synchronizeStock)
				addStock(items, idConverter);
			else
				StockDbLib.updateQuantities(items, storeId, session.getSession(), idConverter, operator);
		}
	}

	@Override
	public DataRecord releaseDocument(DataRecord document, DataRecord items, DocumentFormulaType documentType, ProductRef2 payloadId, ProductRef2 sourceId, boolean tmpl) throws DatabaseException,
			DbException, ConnectionException
	{
		// Delegates the creation of a pay-in document on a session connection; no stock is touched
		// here.
		return DbLibDocument.createPayInDocument(document, items, documentType, session.getSession(), operator, payloadId, sourceId, tmpl);
	}

	@Override
	public DataRecord closeDocument(DataRecord items, ProductRef2 payloadId, ProductRef2 sourceId, boolean tmpl) throws DatabaseException
	{
		DataRecord drCorrection = null;

		try
		{
			// Creates a domestic release document. DbException and ConnectionException are both
			// rewrapped as DatabaseException, and no stock step follows.
			drCorrection = DbLibDocument.createDomesticReleaseDocument(items, session.getSession(), operator, payloadId, sourceId, tmpl);
		} catch (DbException e)
		{

			throw new DatabaseException(e.getMessage(), e);
		} catch (ConnectionException e)
		{
			throw new DatabaseException(e.getMessage(), e);
		}

		return drCorrection;

	}

	@Override
	public DataRecord reopenDocument(DataRecord dr, ProductRef2 payloadId, ProductRef2 sourceId, boolean tmpl) throws DatabaseException
	{
		DataRecord retVal = null;
		try
		{
			// The flag argument makes DbLibDocument update local stock only when the listener path
			// below will not run.
			retVal = DbLibDocument.createDocumentWithLog(dr, DocumentFormulaType.NOTAOBCIAZENIOWA, session.getSession(), operator, payloadId, sourceId, true, storeId, idConverter,
					syncMode == AccessLevel.YES && !synchronizeStock, tmpl);

			if (syncMode == AccessLevel.YES && synchronizeStock)
				try
				{
					// manageTransaction is true, so reverseStock calls connection.close() on this
					// session connection in its finally block, even when it fails.
					reverseStock(retVal.getRef("DocId"), retVal.getString("DocNumber"), storeId, session.getSession(), idConverter, true, true);
				} catch (RecordException e)
				{
					e.printStackTrace();
					throw new DbException(e.getLocalizedMessage(), e);
				}
		} catch (DbException e)
		{

			throw new DatabaseException(e.getMessage(), e);
		} catch (ConnectionException e)
		{

			throw new DatabaseException(e.getMessage(), e);
		}
		return retVal;

	}

	@Override
	public DataRecord cancelDocument(DataRecord dr, ProductRef2 payloadId, ProductRef2 sourceId, boolean tmpl) throws DatabaseException
	{
		DataRecord retVal = null;
		try
		{
			// Same steps as reopenDocument, but the document is created with its items and as
			// WYDANIE_PREZENTU.
			retVal = DbLibDocument.createDocumentWithItems(dr, DocumentFormulaType.WYDANIE_PREZENTU, session.getSession(), operator, payloadId, sourceId, true, storeId, idConverter,
					syncMode == AccessLevel.YES && !synchronizeStock, tmpl);

			if (syncMode == AccessLevel.YES && synchronizeStock)
				try
				{
					reverseStock(retVal.getRef("DocId"), retVal.getString("DocNumber"), storeId, session.getSession(), idConverter, true, true);
				} catch (RecordException e)
				{
					e.printStackTrace();
					throw new DbException(e.getLocalizedMessage(), e);
				}
		} catch (DbException e)
		{

			throw new DatabaseException(e.getMessage(), e);
		} catch (ConnectionException e)
		{

			throw new DatabaseException(e.getMessage(), e);
		}
		return retVal;
	}

	@Override
	public DataRecord confirmDocument(DataRecord dr, ProductRef2 payloadId, ProductRef2 sourceId, boolean tmpl) throws DatabaseException
	{
		DataRecord retVal = null;
		try
		{
			retVal = DbLibDocument.createDocument(dr, DocumentFormulaType.PRZYJECIE_ZUZYTYCH_OPAKOWAN, session.getSession(), operator, payloadId, sourceId, true, storeId, idConverter,
					syncMode == AccessLevel.YES && !synchronizeStock, tmpl);

			if (syncMode == AccessLevel.YES && synchronizeStock)
				try
				{
					// releaseStock adds each non-storno row to the listener at its net purchase
					// price. Since fiscalized is true, it also closes the connection passed in.
					releaseStock(retVal.getRef("DocId"), 18, session.getSession(), idConverter, true);
				} catch (RecordException e)
				{
					e.printStackTrace();
					throw new DbException(e.getLocalizedMessage(), e);
				}
		} catch (DbException e)
		{

			throw new DatabaseException(e.getMessage(), e);
		} catch (ConnectionException e)
		{

			throw new DatabaseException(e.getMessage(), e);
		}
		return retVal;
	}

	@Override
	public DataRecord getPrice(ProductRef2 item, StockCache stockCache, boolean includeBarcode, boolean copy) throws DatabaseException, DataAccessException
	{
		// The database read includes stock only when syncMode is not NO and no listener is set.
		final DataRecord item_ = ProductDbAccess.readProductById(PremiumRegistry.getDialect(), item, session.getSession(), this.syncMode != AccessLevel.NO && stockManager == null, storeId,
				stockCache, includeBarcode, true, this, copy);
		if (this.syncMode != AccessLevel.NO)
		{
			// With synchronizeStock and a listener, the listener's quantity is merged in under
			// Quantity. If a listener is set while synchronizeStock is false, neither source
			// supplies the quantity here.
			if (synchronizeStock && stockManager != null)
			{
				try
				{
					Amount amount = stockManager.getQuantity(toStockId(item));
					DataMap dm = new DataMap();
					dm.put("Quantity", amount.toBigDecimal());
					return RecordUtils.merge(dm, item_);
				} catch (DbException e)
				{
					e.printStackTrace();
					throw new DataAccessException(e.getLocalizedMessage(), e);
				}

			}
		}

		return item_;
	}

	@Override
	public DataRecord saveSale(DataRecord documentFormula, ProductRef2 srcItem, ProductRef2 documentData, boolean copy) throws DatabaseException
	{
		DataRecord retVal = null;
		try
		{
			retVal = DbLibDocument.createRefundDocument(documentFormula, session.getSession(), operator, srcItem, documentData, true, storeId, idConverter, syncMode == AccessLevel.YES
					&& !synchronizeStock, true, copy);

			if (syncMode == AccessLevel.YES && synchronizeStock)
				try
				{
					// The listener path adds the refunded rows back to stock at their net purchase
					// price.
					releaseStock(retVal.getRef("DocId"), 8, session.getSession(), idConverter, true);
				} catch (RecordException e)
				{
					e.printStackTrace();
					throw new DbException(e.getLocalizedMessage(), e);
				}
		} catch (DbException e)
		{

			throw new DatabaseException(e.getMessage(), e);
		} catch (ConnectionException e)
		{

			throw new DatabaseException(e.getMessage(), e);
		}
		return retVal;
	}

	@Override
	public void postDocumentById(ProductRef2 sourceDocument, boolean linkFormula) throws DatabaseException
	{
		try
		{
			// skopiowanie paragonu
			DbLibDocument.copyReceiptDocument(sourceDocument, session.getSession(), operator, true, storeId, idConverter, syncMode == AccessLevel.YES && !synchronizeStock, false, linkFormula);
			if (syncMode == AccessLevel.YES && synchronizeStock)
			{
				// Adds the source receipt's rows back on the listener and closes that connection,
				// then tags the receipt with a type-15 description.
				releaseStock(sourceDocument, 13, session.getSession(), idConverter, true);

				Pos72ReceiptDescription d13 = new Pos72ReceiptDescription();
				d13.setType(Integer.valueOf(15));
				d13.setPosId(idConverter.getIntArrayValue(sourceDocument)[0]);
				d13.setReceiptId(idConverter.getIntArrayValue(sourceDocument)[1]);
				d13.setValue("NotChangeStockOnPcmSynchronization");
				d13.save(session.getSession(), "", false, new String[] {});

				DocumentLink templateDocument = null;
				try
				{
					// Looks up the link of type 4 from the source receipt. A DbException here
					// counts as no link found rather than a failure.
					templateDocument = DocumentLink.find(idConverter.getIntArrayValue(sourceDocument)[0], idConverter.getIntArrayValue(sourceDocument)[1], 4, session.getSession());
				} catch (DbException e)
				{
					templateDocument = null;
				}

				if (templateDocument != null)
				{
					int[] templateId = new int[2];
					templateId[0] = templateDocument.getPosId();
					templateId[1] = templateDocument.getReceiptId();
					// The linked receipt's id is rebuilt from the link's PosId and ReceiptId.
					// returnStock sends back only its non-positive rows, and that receipt is
					// tagged the same way.
					returnStock(IdentifierFactories.create().createIntArrayIdentifier(templateId), 10, session.getSession(), idConverter);

					Pos72ReceiptDescription d10 = new Pos72ReceiptDescription();
					d10.setType(Integer.valueOf(15));
					d10.setPosId(templateDocument.getPosId());
					d10.setReceiptId(templateDocument.getReceiptId());
					d10.setValue("NotChangeStockOnPcmSynchronization");
					d10.save(session.getSession(), "", false, new String[] {});
				}
			}
		} catch (DbException e)
		{
			throw new DatabaseException(e.getMessage(), e);
		} catch (unnamed.DbCommitException e)
		{
			throw new DatabaseException(e.getMessage(), e);
		} catch (RecordException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public AccessLevel getAccessLevel()
	{
		return syncMode;
	}

	@Override
	public int allocateDocumentCounter(DataRequest requestType, int count, DatePeriod currentDate, boolean overrideResetCounters, boolean suspended) throws DatabaseException
	{
		try
		{
			// Without a listener, every request type is numbered by the database counter.
			if (stockManager == null)
			{
				return DbLibDocument.allocateDocumentCounterForType(DbLibDocument.docTypeToCode(PosPremiumSupport.toDbRequest(requestType)), // typ dokumentu
						count, // seria dokumenty
						currentDate, // data dokumentu
						session.getSession(), // uchwyt bazy danych
						overrideResetCounters, true);
			}

			// With a listener: in PELNA mode the listener numbers everything. Other modes use the
			// database, except BEZ_PARAGONOW, where only RECEIPT, SHIFT_START, SHIFT_CLOSE and
			// suspended FORMULA stay in the database. Example: BEZ_PARAGONOW with PAY_IN reaches
			// getNextNumber.
			if (documentMode != DocumentMode.PELNA)
			{
				if (documentMode != DocumentMode.BEZ_PARAGONOW)
					return DbLibDocument.allocateDocumentCounterForType(DbLibDocument.docTypeToCode(PosPremiumSupport.toDbRequest(requestType)), // typ dokumentu
							count, // seria dokumenty
							currentDate, // data dokumentu
							session.getSession(), // uchwyt bazy danych
							overrideResetCounters, true);
				else
				{
					if (requestType == DataRequest.RECEIPT || requestType == DataRequest.SHIFT_START || requestType == DataRequest.SHIFT_CLOSE)
					{
						return DbLibDocument.allocateDocumentCounterForType(DbLibDocument.docTypeToCode(PosPremiumSupport.toDbRequest(requestType)), // typ dokumentu
								count, // seria dokumenty
								currentDate, // data dokumentu
								session.getSession(), // uchwyt bazy danych
								overrideResetCounters, true);
					} else if (suspended && requestType == DataRequest.FORMULA)
					{
						return DbLibDocument.allocateDocumentCounterForType(DbLibDocument.docTypeToCode(PosPremiumSupport.toDbRequest(requestType)), // typ dokumentu
								count, // seria dokumenty
								currentDate, // data dokumentu
								session.getSession(), // uchwyt bazy danych
								overrideResetCounters, true);
					}
				}
			}

			return stockManager.getNextNumber(toDocumentType(requestType), count);

		} catch (DbException e)
		{

			throw new DatabaseException(e.getMessage(), e);
		} catch (unnamed.DbCommitException e)
		{

			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public int countDocuments(DataRequest requestType, int count, DatePeriod currentDate) throws DatabaseException
	{
		try
		{
			if (stockManager == null)
			{
				return DbLibDocument.getDocumentCounter(DbLibDocument.docTypeToCode(PosPremiumSupport.toDbRequest(requestType)), count, currentDate, session.getSession(), true, true);
			}

			// Same routing as allocateDocumentCounter but without the suspended FORMULA case. In
			// BEZ_PARAGONOW mode a FORMULA count therefore always comes from the listener.
			if (documentMode != DocumentMode.PELNA)
			{
				if (documentMode != DocumentMode.BEZ_PARAGONOW)
					return DbLibDocument.getDocumentCounter(DbLibDocument.docTypeToCode(PosPremiumSupport.toDbRequest(requestType)), count, currentDate, session.getSession(), true, true);
				else
				{
					if (requestType == DataRequest.RECEIPT || requestType == DataRequest.SHIFT_START || requestType == DataRequest.SHIFT_CLOSE)
					{
						return DbLibDocument.getDocumentCounter(DbLibDocument.docTypeToCode(PosPremiumSupport.toDbRequest(requestType)), count, currentDate, session.getSession(), true, true);
					}
				}
			}

			return stockManager.getNumberCount(toDocumentType(requestType), count);

		} catch (DbException e)
		{

			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public void forwardUpdate(DataRequest requestType, int count, DatePeriod currentDate, int stockCount) throws DatabaseException
	{
		try
		{
			// Routes exactly as countDocuments does, so each counter is updated on the side that
			// counts it.
			if (stockManager == null)
			{
				DbLibDocument.linkReceiptCounter(DbLibDocument.docTypeToCode(PosPremiumSupport.toDbRequest(requestType)), count, currentDate, stockCount, session.getSession(), true, true);
				return;
			}

			if (documentMode != DocumentMode.PELNA)
			{
				if (documentMode != DocumentMode.BEZ_PARAGONOW)
					DbLibDocument.linkReceiptCounter(DbLibDocument.docTypeToCode(PosPremiumSupport.toDbRequest(requestType)), count, currentDate, stockCount, session.getSession(), true, true);
				else
				{
					if (requestType == DataRequest.RECEIPT || requestType == DataRequest.SHIFT_START || requestType == DataRequest.SHIFT_CLOSE)
					{
						DbLibDocument.linkReceiptCounter(DbLibDocument.docTypeToCode(PosPremiumSupport.toDbRequest(requestType)), count, currentDate, stockCount, session.getSession(), true, true);
					} else
						stockManager.updateNumber(toDocumentType(requestType), count, currentDate, stockCount);
				}
			} else
				stockManager.updateNumber(toDocumentType(requestType), count, currentDate, stockCount);

		} catch (DbException e)
		{

			throw new DatabaseException(e.getMessage(), e);
		} catch (unnamed.DbCommitException e)
		{
			throw new DatabaseException(e.getMessage(), e);
		}

	}

	@Override
	public void setDataSource(DataListener manager)
	{
		// Takes effect on the next call of every routing method; passing null sends them back to
		// the database.
		stockManager = manager;
	}

	/**
	 * Used by the counter methods to name the document type for the listener. Several requests
	 * share a target, for example PAY_OUT_REFUND and RECEIPT_REFUND both give RECEIPTREFUND.
	 * Unlisted values fall to CANCEL_RECEIPT, and a null type throws when switched on.
	 */
	public static DocumentFormulaType toDocumentType(DataRequest type)
	{
		switch (type)
		{
		case NONE:
		case RECLAMATION:
		case INTERNAL_DELIVERY_CORRECTION:
			return DocumentFormulaType.RESERVED;
		case NOTA_OBCIAZENIOWA:
		case NOTAOBCIAZENIOWA:
			return DocumentFormulaType.NOTAOBCIAZENIOWA;
		case DOMESTIC_RELEASE:
			return DocumentFormulaType.DOMESTIC_RELEASE;
		case EXTERNAL_RELEASE:
			return DocumentFormulaType.EXTERNALRELEASE;
		case FORMULA:
			return DocumentFormulaType.FORMULA;
		case INVOICE_FOR_CUSTUMER:
			return DocumentFormulaType.INVOICEFORRECEIPT;
		case PAY_IN:
			return DocumentFormulaType.PAY_IN;
		case PAY_OUT:
			return DocumentFormulaType.PAY_OUT;
		case PAY_OUT_REFUND:
			return DocumentFormulaType.RECEIPTREFUND;
		case PRZYJECIE_ZUZYTYCH_OPAKOWAN:
			return DocumentFormulaType.PRZYJECIE_ZUZYTYCH_OPAKOWAN;
		case PRZESUNIECIE_TOAWRU_PRZECENIONEGO:
			return DocumentFormulaType.PRZESUNIECIE_TOWARU;
		case RECEIPT:
			return DocumentFormulaType.NON_CANCEL_RECEIPT;
		case RECEIPT_EXTERNAL_RELEASE:
			return DocumentFormulaType.RECEIPTEXTERNALRELEASE;
		case RECEIPT_REFUND_INVOICE:
			return DocumentFormulaType.RECEIPTREFUNDINVOICE;
		case RECEIPT_REFUND:
			return DocumentFormulaType.RECEIPTREFUND;
		case SHIFT_CLOSE:
			return DocumentFormulaType.DOCUMENT_ON_CLOSE;
		case SHIFT_START:
			return DocumentFormulaType.DOCUMENT_ON_OPEN;
		case DAILY:
		case INACTIVE_RECEIPT:
		case DELETED_RECEIPT:
		case NO_ACTIVE_RECEIPT:
			return DocumentFormulaType.CANCEL_RECEIPT;
		case WYDANIE_PREZENTU:
			return DocumentFormulaType.WYDANIE_PREZENTU;
		case STAN_STACJI:
			return DocumentFormulaType.STAN_STACJI;
		case SAFE_ACCEPTATION:
			return DocumentFormulaType.SAFE_ACCEPTATION;
		case SAFE_CLOSE:
			return DocumentFormulaType.SAFE_CLOSE;
		case SAFE_INVENTORY:
			return DocumentFormulaType.SAFE_INVENTORY;
		case SAFE_OPEN:
			return DocumentFormulaType.SAFE_OPEN;
		case SAFE_PAY_IN:
			return DocumentFormulaType.SAFE_PAY_IN;
		case SAFE_PAY_OUT:
			return DocumentFormulaType.SAFE_PAY_OUT;
		case SAFE_RELEASE:
			return DocumentFormulaType.SAFE_RELEASE;
		case BILLS:
			return DocumentFormulaType.BILLS;
		case FORMULA_CORRECTION:
			return DocumentFormulaType.FORMULA_CORRECTION;
		case FROZEN_RECEIPT:
			return DocumentFormulaType.FROZEN_RECEIPT;
		case INVOICE_VAT:
			return DocumentFormulaType.FAKTURA_VAT;
		case RECEIPT_REFUND_450zl:
			return DocumentFormulaType.RECEIPT_REFUND_NIP_450zl;
		case OBROT_OPAKOWANIAMI_FV:
			return DocumentFormulaType.OBROT_OPAKOWANIAMI;
		default:
			return DocumentFormulaType.CANCEL_RECEIPT;
		}
	}

	/**
	 * Stock moves only when synchronizeStock is set. Prepaid and service products are skipped, and
	 * so are storno rows. Returns and formula documents go through stockManager.a with amount.negate(),
	 * and all other rows go through stockManager.b.
	 */
	void reverseStock(ProductRef2 receipt, String keyField, ProductRef2 store, DbConnection3 connection, IdentifierFactory ID2Converter, boolean fiscalized, boolean manageTransaction) throws DbException
	{
		try
		{
			if (stockManager != null)
			{
				// Reads the document type once; it decides both the marker and the direction of
				// every row.
				DocumentFormulaType typeDoc = DbLibDocument.readDocTypeEnum(connection, receipt, false);
				RecordList lista = StockDbLib.getReceiptItems(receipt, connection, ID2Converter, false);

				for (int i = 0; i < lista.size(); i++)
				{
					DataRecord row = (DataRecord) lista.get(i);
					ProductRef2 product = row.getRef("ProductId");
					Amount amount = AmountFactory.of(row.getDecimal("quantity"));

					// usluga nie ma sledzonej ilosci
					boolean analyseStock = true;
					// Prepaid and service rows are matched by their numeric product type codes.
					final int productType = row.getInteger("ProductType");
					if (productType == ProductViewFactory.getCode(ProductType.PREPAID) || productType == ProductViewFactory.getCode(ProductType.SERVICE))
					{
						analyseStock = false;
					}

					if (synchronizeStock && analyseStock && !row.getBoolean("isStorno"))
					{
						if (typeDoc == DocumentFormulaType.FORMULA)
						{
							// Written inside the row loop, so a FORMULA document saves the type-15
							// marker once for each qualifying row.
							Pos72ReceiptDescription d0 = new Pos72ReceiptDescription();
							d0.setType(Integer.valueOf(15));
							d0.setPosId(idConverter.getIntArrayValue(receipt)[0]);
							d0.setReceiptId(idConverter.getIntArrayValue(receipt)[1]);
							d0.setValue("NotChangeStockOnPcmSynchronization");
							d0.save(connection, "", false, new String[] {});
						}

						if (row.getBoolean("isReturn") || typeDoc == DocumentFormulaType.FORMULA || typeDoc == DocumentFormulaType.FORMULA_CORRECTION)
						{
							// Example: a return row with quantity 2 is sent as -2, while an
							// ordinary sale row with quantity 3 is sold as 3.
							stockManager.add(toStockId(product), amount.negate(), false, AmountFactory.ZERO);
						} else
						{
							stockManager.sell(toStockId(product), amount);
						}
					}
				}
			} else
			{
				// Without a listener, the local update runs whatever synchronizeStock is, and it
				// receives manageTransaction in both of its transaction flags.
				StockDbLib.updateReceiptQuantities(receipt, store, true, connection, ID2Converter, connection.getUid(), manageTransaction, fiscalized, manageTransaction);
			}
		} catch (RecordException e)
		{
			throw new DbException(e.getMessage(), e);
		} catch (DbException e)
		{
			throw new DbException(e.getMessage(), e);
		} finally
		{
			// Closes the connection only when manageTransaction is true; activateDocuments depends
			// on this to keep using its shared connection.
			if (manageTransaction)
				connection.close();
		}
	}

	private void addStock(List<VatRateKey> items, IdentifierFactory idConverter)
	{
		// Without a listener nothing is unlocked. Any exception stops the loop and is swallowed,
		// so later items stay locked and the caller sees no error.
		if (stockManager == null)
			return;

		try
		{
			for (final VatRateKey item : items)
				stockManager.unlock(toStockId(item.getVatRateId()), item.getDecimalHelper());
		} catch (Exception e)
		{
		}
	}

	private void releaseStock(ProductRef2 item, int decreaseType, DbConnection3 connection, IdentifierFactory ID2Converter, boolean fiscalized) throws DbException
	{
		try
		{
			// Storno rows are skipped. The other rows are added to the listener with the flag true
			// and their net purchase price, and have their product touched even when no listener
			// is set.
			RecordList lista = StockDbLib.getReceiptItemsWithPrice(item, connection, ID2Converter, false);
			for (int i = 0; i < lista.size(); i++)
			{
				DataRecord row = (DataRecord) lista.get(i);

				if (row.getBoolean("isStorno"))
					continue;

				ProductRef2 product = row.getRef("ProductId");
				if (stockManager != null)
				{
					Amount amount = AmountFactory.of(row.getDecimal("quantity"));
					Amount price = AmountFactory.of(row.getDecimal("PricePurchaseNetto"));

					stockManager.add(toStockId(product), amount, true, price);
				}

				removeProduct(product);
			}
		} catch (RecordException e)
		{

			throw new DbException(e.getMessage(), e);
		} catch (DbException e)
		{

			throw new DbException(e.getMessage(), e);
		} finally
		{
			// Closes the connection only when fiscalized is true and a connection was given.
			if (fiscalized && connection != null)
				connection.close();
		}
	}

	@Override
	public boolean updateQuantityAfterCancellation(ProductRef2 keyId, ProductRef2 Sale, DbConnection3 connection, IdentifierFactory ID2Converter, String keyField) throws DbException
	{
		// Returns true when the listener handled the cancellation and false when local stock did.
		// The listener path passes false, so the caller's connection stays open.
		if (stockManager != null)
		{
			releaseStock(keyId, 33, connection, ID2Converter, false);
			return true;
		} else
		{
			StockDbLib.returnReceiptQuantities(keyId, Sale, connection, ID2Converter, keyField, true, false, false);
			return false;
		}
	}

	/**
	 * Unlike releaseStock, this always calls connection.close() in finally, whatever the outcome.
	 */
	private void returnStock(ProductRef2 item, int decreaseType, DbConnection3 connection, IdentifierFactory ID2Converter) throws DbException
	{
		try
		{
			RecordList lista = StockDbLib.getReceiptItemsWithPrice(item, connection, ID2Converter, false);
			for (int i = 0; i < lista.size(); i++)
			{
				DataRecord row = (DataRecord) lista.get(i);

				if (row.getBoolean("isStorno"))
					continue;

				ProductRef2 product = row.getRef("ProductId");
				if (stockManager != null)
				{
					Amount amount = AmountFactory.of(row.getDecimal("quantity"));
					// Only rows for which amount.compareTo(AmountFactory.ZERO) is not positive are sent on,
					// after being combined with -1 by amount.c.
					if (amount.compareTo(AmountFactory.ZERO) > 0)
						continue;
					// Example: quantity -2 is sent as 2 at the net purchase price, and zero is
					// sent as zero. A row with quantity 3 was skipped by the continue above, which
					// also skips removeProduct for it.
					amount = amount.multiply(AmountFactory.of(-1));
					Amount price = AmountFactory.of(row.getDecimal("PricePurchaseNetto"));

					stockManager.add(toStockId(product), amount, true, price);
				}

				removeProduct(product);
			}
		} catch (RecordException e)
		{

			throw new DbException(e.getMessage(), e);
		} catch (DbException e)
		{

			throw new DbException(e.getMessage(), e);
		} finally
		{
			connection.close();
		}
	}

	private int toStockId(ProductRef2 item) throws DbException
	{
		try
		{
			// The product's external id is read as text and parsed, for example "123" gives 123. A
			// non-numeric id fails with NumberFormatException, which is rethrown as DbException.
			return new Integer(ProductDbAccess.readProductExternalId(item, session.getSession(), idConverter, true));
		} catch (final NumberFormatException e)
		{
			e.printStackTrace();
			throw new DbException(e.getLocalizedMessage(), e);
		} catch (RecordException e)
		{
			e.printStackTrace();
			throw new DbException(e.getLocalizedMessage(), e);
		} catch (DatabaseException e)
		{
			e.printStackTrace();
			throw new DbException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public boolean checkAvailability(ProductRef2 item, Amount amount, boolean fiscalized) throws DatabaseException
	{
		try
		{
			// Local locking is used unless both synchronizeStock and a listener are present. On
			// the listener path the product's last update is touched after the lock, and the
			// listener's result is returned.
			if (!synchronizeStock || stockManager == null)
				return StockDbLib.lockQuantity(item, storeId, amount, fiscalized, session.getSession(), idConverter, operator, true, true);
			else
			{
				int stockId = toStockId(item);
				boolean retVal = stockManager.lock(stockId, amount, fiscalized);
				removeProduct(item);
				return retVal;
			}
		} catch (DbException e)
		{
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public Amount getAvailability(ProductRef2 item) throws DatabaseException
	{
		// Uses the same choice between sources as checkAvailability, so a quantity is read from
		// the side it was locked on.
		if (!synchronizeStock || stockManager == null)
			try
			{
				return StockDbLib.getQuantity(item, storeId, session.getSession(), idConverter, true);
			} catch (final DbException e)
			{
				throw new DatabaseException(e.getMessage(), e);
			}
		else
			try
			{
				return stockManager.getQuantity(toStockId(item));
			} catch (DbException e)
			{
				e.printStackTrace();
				throw new DatabaseException(e.getMessage(), e);
			}
	}

	private void removeProduct(ProductRef2 item) throws DbException
	{
		try
		{
			// Only refreshes the product's last-update mark through ProductDbLib; nothing is
			// deleted.
			ProductDbLib.touchLastUpdate(idConverter, item, session.getSession(), true);
		} catch (DatabaseException e)
		{
			e.printStackTrace();
			throw new DbException(e.getMessage(), e);
		}
	}

	@Override
	public boolean getRemoteStock()
	{
		// Depends only on syncMode and synchronizeStock and not on whether a listener is set,
		// whereas the stock methods also check stockManager.
		if (syncMode != AccessLevel.YES || !synchronizeStock)
		{
			return false;
		}

		return true;
	}

}
