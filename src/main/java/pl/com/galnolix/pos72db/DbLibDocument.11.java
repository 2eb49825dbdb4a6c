package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import unnamed.InvoiceTypeCode;
import unnamed.DocumentTypeCode;
import unnamed.CurrencyPayment;
import unnamed.PaymentEntry;
import unnamed.CurrencyPaymentList;
import unnamed.Printer;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.DbCommitException;
import unnamed.DbConnectionFactory;
import unnamed.NamedQueryParams;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.RecordList;
import unnamed.RowHandler;
import unnamed.IdentifierFactory;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;

public class DbLibDocument {
	static IdentifierFactory activeRgb = null;
	private static Integer cachedId = null;

	private static String insertReceiptBillSql = "INSERT INTO ReceiptBill(ReceiptId,PosId,Value,Interest,Fee "
			+ ",Issuer,Reason,Barcode,Type) VALUES(?,?,?,?, ?,?,?,?,?)";

	private static String insertPaymentSql = "INSERT INTO ReceiptPayment(PaymentFormId, CurrencyId, PosId, "
			+ "ReceiptId, Value, ValueInCurrency, Change, ChangeInCurrency, Description) "
			+ "VALUES (?,?,?,?,?,?,?,?,?)";

	private static String deleteReceiptVatQuery = " DELETE FROM ReceiptVat WHERE ReceiptId = ? AND PosId= ? ";
	private static String selectReceiptTypeSql = "SELECT Type , IsActive FROM Receipt WHERE ReceiptId = :dReceiptId AND PosId = :dPosId ";

	static String insertReceiptToReceiptSql = " INSERT INTO ReceiptToReceipt "
			+ " (ReceiptId,PosId,ReceiptId2,PosId2,Type) VALUES (?,?,?,?,?)";
	static String updateDocNrSql = "UPDATE Receipt SET DocNr = :docNr WHERE ReceiptId = :receiptId";

	/**
	 * Saves one ReceiptVat row per entry of vatRates. A ConfigException is rethrown as
	 * DbException, and the loop stops at the first failure, keeping rows already saved.
	 */
	public static void writeVatRateInfo(ProductRef2 receiptKey, RecordList vatRates, DbConnection3 session,
			IdentifierFactory docIdHelper, boolean dbibSumedVatRate, boolean ownSession) throws DbException {
		try {
			for (int i = 0; i < vatRates.size(); i++) {
				DataRecord vatData = (DataRecord) vatRates.get(i);
				try {
					Amount vatRate = AmountFactory.ZERO;
					// With summed rates the rate is nested as VatRate.Value; otherwise VatRate
					// holds the value directly.
					if (dbibSumedVatRate) {
						vatRate = AmountFactory.valueOf(vatData.getRecord("VatRate").getValue("Value"));
					} else {
						vatRate = AmountFactory.valueOf(vatData.getValue("VatRate"));
					}

					// getIds returns {PosId, ReceiptId}. One row is saved per VAT rate, each with
					// index 0.
					PatternSide notaUbezpieczenia17Side = new PatternSide();
					notaUbezpieczenia17Side.setPosId(docIdHelper.getIds(receiptKey)[0]);
					notaUbezpieczenia17Side.setReceiptId(docIdHelper.getIds(receiptKey)[1]);
					notaUbezpieczenia17Side.setIndex(0);
					notaUbezpieczenia17Side.setVatRate(vatRate);
					notaUbezpieczenia17Side.setNetto(AmountFactory.valueOf(vatData.getValue("Netto")));
					notaUbezpieczenia17Side.setVat(AmountFactory.valueOf(vatData.getValue("Vat")));
					notaUbezpieczenia17Side.setBrutto(AmountFactory.valueOf(vatData.getValue("Brutto")));
					notaUbezpieczenia17Side.save(true, session, false);
				} catch (RecordException e) {
					throw new DbException(
							"Błąd w funkcji  TDbLibDocument.vatRateInfoWrite " + e.getMessage(), e);
				}
			}
		} finally {
			// The session is released here even when a save fails, but only if this call owns it.
			if (ownSession) {
				session.release();
			}
		}
	}

	public static void deleteVatRateInfo(ProductRef2 receiptKey, DbConnection3 session, boolean ownSession)
			throws DbException {
		ArrayList parameters = new ArrayList();
		try {
			// Positional order follows the SQL: parameter 1 is ReceiptId (ids[1]) and parameter 2
			// is PosId (ids[0]).
			parameters.add(DbConnectionFactory.param(1, getActiveRgb().getIds(receiptKey)[1]));
			parameters.add(DbConnectionFactory.param(2, getActiveRgb().getIds(receiptKey)[0]));
			DbConnectionFactory.execute(session, deleteReceiptVatQuery, parameters, "", false);
		} catch (RecordException e) {
			throw new DbException("Błąd w funkcji TDbLibDocument.vatRateInfoDelete " + e.getMessage(),
					e);
		}
	}

	/**
	 * Delegates with docType moved after isItemsLoaded and the last two arguments null. Keep the
	 * argument order in mind when editing either signature.
	 */
	public static DataRecord fetchReceiptRecord(DataRecord receiptRecord, DocumentFormulaType docType,
			DbConnection3 session, String PosId, ProductRef2 params, ProductRef2 isItemsLoaded,
			boolean loadItems, boolean isGetDailySales, boolean isItemsFilled) throws DbException {
		return prepareDocument(receiptRecord, session, PosId, params, isItemsLoaded, docType,
				loadItems, isGetDailySales, isItemsFilled, null, null);
	}

	/**
	 * Same query as readDocumentTypeId, but the Type code is mapped to the enum. Any failure is
	 * printed and rethrown as DbException.
	 */
	public static DocumentFormulaType readDocTypeEnum(DbConnection3 session, ProductRef2 receiptKey, boolean ownSession)
			throws DbException {
		try {
			int ids[] = getActiveRgb().getIds(receiptKey);
			// obiekty senderki
			ArrayList paramValues = new ArrayList();
			// parametry senderki
			paramValues.add(NamedQueryParams.param("dPosId", ids[0]));
			paramValues.add(NamedQueryParams.param("dReceiptId", ids[1]));
			// wykonanie senderki
			DataRecord rs = NamedQueryParams.selectSingle(session, selectReceiptTypeSql, paramValues, (QueryOptions) null,
					"Błąd w funkcji TDbibDocument.readDocTypeById", false);
			// wynik senderki
			return docTypeFromCode(rs.getInteger("Type").intValue());
		} catch (RecordException e) {
			e.printStackTrace();
			throw new DbException("TDbibDocument.readDocTypeById ", e);
		} catch (DbException e) {
			e.printStackTrace();
			throw new DbException("TDbibDocument.readDocTypeById ", e);
		} finally {
			if (ownSession) {
				session.release();
			}
		}
	}

	/**
	 * Returns the raw Type code from Receipt for the receipt's PosId and ReceiptId.
	 */
	public static int readDocumentTypeId(DbConnection3 session, ProductRef2 receiptKey, boolean ownSession)
			throws DbException {
		try {
			int ids[] = getActiveRgb().getIds(receiptKey);
			// obiekty senderki
			ArrayList paramValues = new ArrayList();
			// parametry senderki
			paramValues.add(NamedQueryParams.param("dPosId", ids[0]));
			paramValues.add(NamedQueryParams.param("dReceiptId", ids[1]));
			// wykonanie senderki
			DataRecord rs = NamedQueryParams.selectSingle(session, selectReceiptTypeSql, paramValues, (QueryOptions) null,
					"Błąd w funkcji TDbibDocument.readDocumentTypeById", false);
			// wynik senderki
			return rs.getInteger("Type").intValue();
		} catch (RecordException e) {
			e.printStackTrace();
			throw new DbException("TDbibDocument.readDocumentTypeById ", e);
		} catch (DbException e) {
			e.printStackTrace();
			throw new DbException("TDbibDocument.readDocumentTypeById ", e);
		} finally {
			if (ownSession) {
				session.release();
			}
		}
	}

	/**
	 * Returns the Type and IsActive row as-is via selectFirst, without mapping it.
	 */
	public static DataRecord readDocumentTypeAndActive(DbConnection3 dbSession, ProductRef2 receiptGroupBy,
			boolean ownSession) throws DbException {
		try {
			int ids[] = getActiveRgb().getIds(receiptGroupBy);
			// obiekty senderki
			ArrayList paramValues = new ArrayList();
			// parametry senderki
			paramValues.add(NamedQueryParams.param("dPosId", ids[0]));
			paramValues.add(NamedQueryParams.param("dReceiptId", ids[1]));
			// wykonanie senderki
			return NamedQueryParams.selectFirst(dbSession, selectReceiptTypeSql, paramValues, (QueryOptions) null, false);
		} catch (RecordException e) {
			e.printStackTrace();
			throw new DbException(
					"Błąd w funkcji TDbLibDocument.readDocumentTypeAndIsActiveById", e);
		} catch (DbException e) {
			e.printStackTrace();
			throw new DbException(
					"Błąd w funkcji TDbLibDocument.readDocumentTypeAndIsActiveById", e);
		} finally {
			if (ownSession) {
				dbSession.release();
			}
		}
	}

	/**
	 * Deletes the receipt's rows from the given table, matched by PosId and ReceiptId. The session
	 * is released afterwards only if ownSession.
	 */
	public static void deleteRowsFromTable(String table, ProductRef2 params, DbConnection3 session,
			IdentifierFactory idHelper, boolean ownSession) throws DbException, RecordException {

		try {
			// obiekty senderki
			ArrayList paramValues = new ArrayList();

			int ids[] = idHelper.getIds(params);

			paramValues.add(NamedQueryParams.param("PosId", ids[0]));
			paramValues.add(NamedQueryParams.param("ReceiptId", ids[1]));
			NamedQueryParams.execute(session, buildReceiptChildDeleteSql(table), paramValues, "", false);

		} finally {
			if (ownSession) {
				session.release();
			}
		}
	}

	public static DataRecord readDocumentRow(DbConnection3 session, ProductRef2 params, boolean isAssortmentCode)
			throws Exception {
		DataRecord rs = readDocumentRecord(session, params, true, isAssortmentCode);
		return rs;
	}

	/**
	 * Passing 0 as the segment yields the base names, without the NIP or split-payment suffix.
	 */
	public static String documentTypeName(DocumentFormulaType type) {
		return documentTypeNameFor(type, 0);
	}

	/**
	 * typeSegment matters only for INVOICEFORRECEIPT and RECEIPTREFUNDINVOICE (the NIP variant)
	 * and for FAKTURA_VAT (the split-payment variant). All other types ignore it.
	 */
	public static String documentTypeNameFor(DocumentFormulaType type, int typeSegment) {
		String s = "";

		// Types not listed return "". A null type throws NullPointerException from the switch.
		switch (type) {
		case RECEIPTREFUND:
			s = "ReceiptRefund";
			break;
		case INVOICEFORRECEIPT:
			s = "VatInvoice";
			if (typeSegment == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getCode()) {
				s = "VatInvoiceReceiptWithNIP";
			}
			break;
		case FORMULA:
			s = "Formula";
			break;
		case FORMULA_CORRECTION:
			s = "FormulaCorrection";
			break;
		case CANCEL_RECEIPT:
		case NON_CANCEL_RECEIPT:
			s = "Receipt";
			break;
		case PAY_IN:
		case SAFE_OPEN:
		case SAFE_PAY_IN:
		case SAFE_ACCEPTATION:
			s = "PayIn";
			break;
		case SAFE_CLOSE:
		case SAFE_PAY_OUT:
		case SAFE_RELEASE:
		case SAFE_INVENTORY:
		case PAY_OUT:
			s = "PayOut";
			break;
		case DOCUMENT_ON_OPEN:
			s = "DocumentOnOpen";
			break;
		case DOCUMENT_ON_CLOSE:
			s = "CashierClearing";
			break;
		case RECEIPTREFUNDINVOICE:
			s = "ReceiptRefundInvoice";
			if (typeSegment == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getCode()) {
				s = "ReceiptRefundInvoiceWithNIP";
			}
			break;
		case RECEIPTEXTERNALRELEASE:
			s = "ReceiptExternalRelease";
			break;
		case EXTERNALRELEASE:
			s = "ExternalRelease";
			break;
		case DOMESTIC_RELEASE:
			s = "DomesticRelease";
			break;
		case NOTAOBCIAZENIOWA:
			s = "NotaObciazeniowa";
			break;
		case WYDANIE_PREZENTU:
			s = "WydaniePrezentu";
			break;
		case PRZYJECIE_ZUZYTYCH_OPAKOWAN:
			s = "PrzyjecieZuzytychOpakowan";
			break;
		case PRZESUNIECIE_TOWARU:
			s = "PrzesuniecieZTowaruNaTowar";
			break;
		case Faktura_Fiskalna:
			s = "FakturaFiskalna";
			break;
		case Faktura_Fiskalna_Korekta:
			s = "FakturaFiskalnaKorekta";
			break;
		case FAKTURA_VAT:
			s = "VatInvoiceOwn";
			if (typeSegment == InvoiceTypeCode.tdFakturaVatSplitPayment.getCode()) {
				s = "VatInvoiceOwnSplitPayment";
			}
			break;
		case ZAMROZENIE_REMANENTU:
			s = "InventoryFreeze";
			break;
		case RECEIPT_REFUND_NIP_450zl:
			s = "RECEIPT_REFUND_NIP_450zl";
			break;
		case OBROT_OPAKOWANIAMI:
			s = "MiniMarektDoc1026";
			break;
		case KP:
			s = "CashRegisterPayIn";
			break;
		}
		return s;
	}

	/**
	 * Finds receipts by customer card number. Rows are mapped by CustomerCardRowHandler using the
	 * given helper.
	 */
	public static RecordCursor findByCustomerCard(DbConnection3 session, IdentifierFactory receiptGroupBy,
			String cardNumber) throws DbException {
		ArrayList paramValues = new ArrayList();
		paramValues.add(NamedQueryParams.param("CustomerCard", cardNumber));
		return NamedQueryParams.select(session, receiptsByCustomerQuery, paramValues,
				new CustomerCardRowHandler(receiptGroupBy), true);
	}

	/**
	 * Every delete passes ownSession false, so the caller's session stays open across all thirteen
	 * table deletes.
	 */
	private static void clearReceiptTables(ProductRef2 params, DbConnection3 session) throws DbException, RecordException {
		DbLibDocument.deleteRowsFromTable("PaymentPlan", params, session, getActiveRgb(), false);
		DbLibDocument.deleteRowsFromTable("ReceiptVat", params, session, getActiveRgb(), false);
		DbLibDocument.deleteRowsFromTable("ReceiptItemIndex", params, session, getActiveRgb(), false);
		DbLibDocument.deleteRowsFromTable("ReceiptItemRule", params, session, getActiveRgb(), false);

		DbLibDocument.deleteRowsFromTable("DocItemExt", params, session, getActiveRgb(), false);
		DbLibDocument.deleteRowsFromTable("ReceiptItem", params, session, getActiveRgb(), false);
		DbLibDocument.deleteRowsFromTable("ReceiptDescription", params, session, getActiveRgb(), false);
		DbLibDocument.deleteRowsFromTable("AddReceiptOperator", params, session, getActiveRgb(), false);

		DbLibDocument.deleteRowsFromTable("ReceiptToReceipt", params, session, getActiveRgb(), false);
		DbLibDocument.deleteRowsFromTable("ReceiptCoupon", params, session, getActiveRgb(), false);
		DbLibDocument.deleteRowsFromTable("ReceiptBill", params, session, getActiveRgb(), false);
		DbLibDocument.deleteRowsFromTable("ReceiptPayment", params, session, getActiveRgb(), false);

		DbLibDocument.deleteRowsFromTable("ReceiptCurrency", params, session, getActiveRgb(), false);
	}

	public static void clearReceiptData(ProductRef2 receiptGroupBy, DbConnection3 session,
			IdentifierFactory attributes, boolean ownSession) throws DbException {
		deleteReceiptDescription(session, receiptGroupBy, 25, attributes, false);

		writeReceiptBillByIndex(session, receiptGroupBy, 25, "2", "", false, false);
	}

	/**
	 * Rewrites the receipt's payments. Before replacing them, it appends a snapshot of the current
	 * ReceiptPayment/ReceiptCurrency rows to the type-27 description. The transaction is begun,
	 * committed and rolled back only when isNew. The session is released only when
	 * isVoucherIssuing. The two flags act independently.
	 */
	public static void updatePaymentMethod(CurrencyPaymentList payments, ProductRef2 params, DbConnection3 session,
			boolean isNew, boolean isVoucherIssuing) throws DbException {
		try {
			if (isNew) {
				beginTransaction(session);
			}

			String infoDescription;
			int ids[] = getActiveRgb().getIds(params);
			Pos72ReceiptDescription obj = new Pos72ReceiptDescription();
			obj.setReceiptId(Integer.valueOf(ids[1]));
			obj.setPosId(Integer.valueOf(ids[0]));
			obj.setType(new Integer(27));
			obj.load(session, false);
			String infoValue = obj.getValue();
			// A missing description is treated as empty, so no leading "@" is written for the
			// first snapshot.
			if (infoValue == null) {
				infoValue = "";
			}

			StringBuilder descr = new StringBuilder("");

			if (infoValue != null) {
				if (infoValue.length() > 0) {
					descr.append(infoValue);
					descr.append("@");
				}
			}

			StringBuilder paymentSelect = new StringBuilder("");
			paymentSelect.append("select ");
			paymentSelect.append("rp.PaymentFormId as PaymentFormId, ");
			paymentSelect.append("rp.CurrencyId as CurrencyId, ");
			paymentSelect.append("rp.Value as Value, ");
			paymentSelect.append("rp.ValueInCurrency as ValueInCurrency, ");
			paymentSelect.append("rp.Change as Change, ");
			paymentSelect.append("rp.ChangeInCurrency as ChangeInCurrency, ");

			paymentSelect.append("rp.Description as Description, ");

			paymentSelect.append("rc.CurrencyRate as CurrencyRate, ");
			paymentSelect.append("rc.Total as Total, ");
			paymentSelect.append("rc.TotalInCurrency as TotalInCurrency ");
			paymentSelect.append("from ReceiptPayment rp ");
			paymentSelect.append("join ReceiptCurrency rc on rp.CurrencyId = rc.CurrencyId ");
			paymentSelect
					.append("where rp.ReceiptId = :RecId1 and rc.ReceiptId = :RecId2 and rp.PosId = :PosId1 and rc.PosId = :PosId2");

			ArrayList params2 = new ArrayList();
			params2.add(NamedQueryParams.param("RecId1", ids[1]));
			params2.add(NamedQueryParams.param("RecId2", ids[1]));
			params2.add(NamedQueryParams.param("PosId1", ids[0]));
			params2.add(NamedQueryParams.param("PosId2", ids[0]));

			DataRecord row = null;
			RowHandler exc = null;
			RecordCursor paymentRs = NamedQueryParams.select(session, paymentSelect.toString(), params2,
					exc, false);
			// previous payments are kept in the description as "|"-separated entries
			StringBuilder descr2 = new StringBuilder("");
			// Only payments whose currency has a ReceiptCurrency row for the same receipt are
			// joined in. Each entry is stamped with the current time, not the original payment
			// time.
			while (paymentRs.next()) {
				row = paymentRs.getRecord();

				ShiftEvent ev = new ShiftEvent();

				ev.setPaymentFormId(row.getInteger("PaymentFormId").intValue());

				ev.setCurrencyId(row.getInteger("CurrencyId").intValue());
				ev.setValue(AmountFactory.valueOf(row.getValue("Value")));
				ev.setValueInCurrency(AmountFactory.valueOf(row.getValue("ValueInCurrency")));
				ev.setChange(AmountFactory.valueOf(row.getValue("Change")));
				ev.setChangeInCurrency(AmountFactory.valueOf(row.getValue("ChangeInCurrency")));
				ev.setDescription(row.getString("Description"));
				ev.setCurrencyRate(AmountFactory.valueOf(row.getValue("CurrencyRate")));
				ev.setTotal(AmountFactory.valueOf(row.getValue("Total")));
				ev.setTotalInCurrency(AmountFactory.valueOf(row.getValue("TotalInCurrency")));

				ev.setDate(DateUtils.now());

				if (descr2.length() > 0) {
					descr2.append("|");
				}
				descr2.append(ShiftEvent.toDescription(ev));
			}

			// The description grows as "older@snapshot", with entries inside one snapshot joined
			// by "|". For example, stored "A|B" plus current rows C, D gives "A|B@C|D". If there
			// are no current rows, the result ends in a bare "@".
			descr.append(descr2.toString());
			infoDescription = descr.toString();

			if (infoDescription == null) {
				infoDescription = "";
			}

			obj.setValue(infoDescription);

			// The snapshot must be saved before the deletes below, because it is read from the
			// very rows they remove.
			obj.save(session, "", false, new String[] { "" });

			deleteRowsFromTable("ReceiptPayment", params, session, getActiveRgb(), false);

			deleteRowsFromTable("ReceiptCurrency", params, session, getActiveRgb(), false);

			// One ReceiptCurrency row per currency. A currency is skipped only when both its total
			// and its change in currency are zero, so a change-only currency is still written.
			for (int paymentIndex = 0; paymentIndex < payments.size(); paymentIndex++) {
				CurrencyPayment currency = payments.get(paymentIndex);

				// Jeżeli dodana waluta ma zerowa wartość to nie uwzgledniamy tego w
				// dokumencie
				if (currency.getTotalInCurrency().isZero() && currency.getChangeInCurrency().isZero()) {
					continue;
				}

				ArrayList parameters = new ArrayList();
				parameters.add(DbConnectionFactory.param(1, ids[0]));
				parameters.add(DbConnectionFactory.param(2, ids[1]));
				parameters.add(DbConnectionFactory.param(3, getActiveRgb().toDbId(currency.getCurrency().getId())));
				parameters.add(DbConnectionFactory.param(4, currency.getRate()));
				parameters.add(DbConnectionFactory.param(5, currency.getTotal()));
				parameters.add(DbConnectionFactory.param(6, currency.getTotalInCurrency()));

				DbConnectionFactory.execute(session, buildCurrencyInsertSql(), parameters, "", false);

			}

			for (int paymentIndex = 0; paymentIndex < payments.size(); paymentIndex++) {
				CurrencyPayment currency = payments.get(paymentIndex);

				for (int pozycjaIndex = 0; pozycjaIndex < currency.getEntryCount(); pozycjaIndex++) {
					PaymentEntry pozycja = currency.getEntry(pozycjaIndex);

					// A non-zero entry is always written. Change columns are filled only for cash
					// forms, so the currency's change is stored against its cash entries and zero
					// elsewhere.
					if (!pozycja.getValueInCurrency().isZero()) {

						ArrayList parameters2 = new ArrayList();
						parameters2.add(DbConnectionFactory.param(1, getActiveRgb().toDbId(pozycja.getPaymentForm().getId())));
						parameters2.add(DbConnectionFactory.param(2, getActiveRgb().toDbId(currency.getCurrency().getId())));
						parameters2.add(DbConnectionFactory.param(3, ids[0]));
						parameters2.add(DbConnectionFactory.param(4, ids[1]));
						parameters2.add(DbConnectionFactory.param(5, pozycja.getValue()));
						parameters2.add(DbConnectionFactory.param(6, pozycja.getValueInCurrency()));

						if (pozycja.getPaymentForm().getType() == Printer.CASH) {
							parameters2.add(DbConnectionFactory.param(7, currency.getChange()));
							parameters2.add(DbConnectionFactory.param(8, currency.getChangeInCurrency()));
						} else {
							parameters2.add(DbConnectionFactory.param(7, AmountFactory.ZERO));
							parameters2.add(DbConnectionFactory.param(8, AmountFactory.ZERO));
						}

						parameters2.add(DbConnectionFactory.param(9, pozycja.getDescription()));

						DbConnectionFactory.execute(session, insertPaymentSql, parameters2, "", false);
					} else {
						// A zero-value entry is still written when it is a cash form and the
						// currency gave change. This row carries the change amounts.
						if (!currency.getChangeInCurrency().isZero()) {
							if (pozycja.getPaymentForm().getType() == Printer.CASH) {

								ArrayList parameters3 = new ArrayList();

								parameters3.add(DbConnectionFactory.param(1, getActiveRgb().toDbId(pozycja.getPaymentForm().getId())));
								parameters3.add(DbConnectionFactory.param(2, getActiveRgb().toDbId(currency.getCurrency().getId())));
								parameters3.add(DbConnectionFactory.param(3, ids[0]));
								parameters3.add(DbConnectionFactory.param(4, ids[1]));
								parameters3.add(DbConnectionFactory.param(5, pozycja.getValue()));
								parameters3.add(DbConnectionFactory.param(6, pozycja.getValueInCurrency()));

								parameters3.add(DbConnectionFactory.param(7, currency.getChange()));
								parameters3.add(DbConnectionFactory.param(8, currency.getChangeInCurrency()));

								parameters3.add(DbConnectionFactory.param(9, pozycja.getDescription()));

								DbConnectionFactory.execute(session, insertPaymentSql, parameters3, "", false);

							}
						}

					}
				}

			}

			// Runs inside the same transaction as the rewrite, so it is rolled back with it on
			// failure.
			touchDocumentLastUpdate(session, params, false, false);

			if (isNew) {
				commitTransaction(session);
			}

		} catch (DbCommitException e) {
			if (isNew) {
				rollbackTransaction(session);
			}
			throw new DbException(
					"Błąd w metodzie TDbLibDocument.updatePaymentMethod " + e.getMessage(), e);
		} catch (DbException e) {
			if (isNew) {
				rollbackTransaction(session);
			}
			e.printStackTrace();
			throw new DbException(
					"Błąd w metodzie TDbLibDocument.updatePaymentMethod " + e.getMessage(), e);
		} catch (RecordException e) {
			if (isNew) {
				rollbackTransaction(session);
			}
			throw new DbException(
					"Błąd w metodzie TDbLibDocument.updatePaymentMethod " + e.getMessage(), e);
		} catch (Exception e) {
			// Any failure is rolled back (when isNew) and rethrown as DbException with the cause
			// kept.
			if (isNew) {
				rollbackTransaction(session);
			}
			throw new DbException(
					"Błąd w metodzie TDbLibDocument.updatePaymentMethod " + e.getMessage(), e);
		} finally {
			if (isVoucherIssuing) {
				session.release();
			}
		}
	}

	/**
	 * Returns the most recent FiscalReport date for the PosId. It returns null both when there is
	 * no report and when the query throws DbException. ConfigException is rethrown.
	 */
	public static DatePeriod readFiscalReportDate(int referenceDay, DbConnection3 session, boolean isNew)
			throws RecordException {
		try {
			String selectSqlSender = "select * from FiscalReport where PosId = :PosId order by ReportDate desc";

			ArrayList senderParams = new ArrayList();

			// referenceDay is bound to the PosId column.
			senderParams.add(NamedQueryParams.param("PosId", referenceDay));

			DataRecord rs = NamedQueryParams.selectFirst(session, selectSqlSender, senderParams,
					(QueryOptions) null, false);

			if (rs != null && rs.hasValue("ReportDate")) {
				return DateUtils.toDate(rs.getTimestamp("ReportDate"));
			}
		} catch (DbException e) {
			return null;
		} catch (RecordException e) {
			throw e;
		} finally {
			if (isNew) {
				session.release();
			}
		}

		return null;
	}

	/**
	 * Returns how many payment snapshots the type-27 description holds; see the split below.
	 */
	public static int countDescriptionParts(ProductRef2 params, DbConnection3 session, boolean isNew)
			throws DbException, RecordException {

		int numberOfDescriptionPieces = 0;

		try {
			int ids[] = getActiveRgb().getIds(params);

			String infoValue;
			String infoDescription;

			Pos72ReceiptDescription obj = new Pos72ReceiptDescription();
			obj.setReceiptId(Integer.valueOf(ids[1]));
			obj.setPosId(Integer.valueOf(ids[0]));
			obj.setType(new Integer(27));
			obj.load(session, false);

			infoValue = obj.getValue();
			if (infoValue == null) {
				infoValue = "";
			}

			infoDescription = infoValue;

			if (infoDescription == null) {
				infoDescription = "";
			}

			// An empty or whitespace-only description counts as zero parts, not one.
			if (infoDescription.trim().length() > 0) {

				// Counts the "@"-separated snapshots written by updatePaymentMethod. For example,
				// "A|B@C" gives 2. String.split drops trailing empty pieces, so "A|B@" counts as
				// 1.
				String[] strings = infoDescription.split("[@]");

				numberOfDescriptionPieces = strings.length;

			}

		} catch (DbException e) {
			throw e;
		} catch (RecordException e) {
			throw e;
		} finally {
			if (isNew) {
				session.release();
			}
		}
		return numberOfDescriptionPieces;
	}

	/**
	 * Returns the receipt's Creation time, or null when the row or the value is absent. Exceptions
	 * propagate, and the session is released when isNew.
	 */
	public static DatePeriod readReceiptCreation(ProductRef2 params, DbConnection3 session, boolean isNew)
			throws DbException, RecordException {
		DatePeriod result = null;

		try {
			int[] ids = getActiveRgb().getIds(params);

			String selectSqlSender = "select Creation from Receipt where PosId = :PosId and ReceiptId = :ReceiptId";

			ArrayList senderParams = new ArrayList();

			senderParams.add(NamedQueryParams.param("PosId", ids[0]));
			senderParams.add(NamedQueryParams.param("ReceiptId", ids[1]));

			DataRecord rs = NamedQueryParams.selectFirst(session, selectSqlSender, senderParams,
					(QueryOptions) null, false);

			if (rs != null && rs.hasValue("Creation")) {
				result = DateUtils.toDate(rs.getTimestamp("Creation"));

			}
		} catch (DbException e) {
			throw e;
		} catch (RecordException e) {
			throw e;
		} finally {
			if (isNew) {
				session.release();
			}
		}

		return result;
	}

}
