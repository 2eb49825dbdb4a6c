package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PospremiumDbController;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PosPremiumOperatorDb;
import pl.com.galnolix.pos72db.CustomerDataExchange;
import pl.com.galnolix.pos72db.DbLibDocument;
import pl.com.galnolix.pos72db.DocumentNumberDb;
import pl.com.galnolix.pos72db.InvoiceVatInfo;
import pl.com.galnolix.pos72db.LoyaltyPointsDao;
import pl.com.galnolix.pos72db.StoreDao;

// Builds receipt document records, payment lists and grouped payment maps used for sync.
public class ReceiptQueries {

	private static PospremiumDbController controller = null;

	/**
	 * Builds one page of a document for sync; part, maxRows and offset select the item page.
	 * Header-only data is added only when part is 0. When exportGoods is true the reader is closed
	 * on return, even if an exception is thrown; otherwise the caller keeps ownership of it.
	 */
	public static DataRecord buildDocumentRecord(ProductRef2 ref, int part, int maxRows, int offset, DbConnection3 reader, IdentifierFactory mapping, boolean exportGoods) throws DatabaseException, DbException, RecordException {

		try {
			DataRecord data = ReceiptQueries.loadDocument(ref, reader, mapping, false);
			int documentType = data.getInt("DocumentType");
			Integer extType = data.getInt("ExtType");
			RecordList linkedRows = null;

			// Only these types, and 1026 below, preload linked documents. For 1026 the fifth
			// argument is true, and part 0 reuses that list instead of reading it again with
			// false.
			if (documentType == 1010 || documentType == 1002 || documentType == 31) {
				linkedRows = DbLibDocument.readLinkedDocuments(ref, reader, mapping, -1, false, false);
			}

			if (documentType == 1026) {
				linkedRows = DbLibDocument.readLinkedDocuments(ref, reader, mapping, -1, true, false);
			}

			// item loading mode depends on the document type
			boolean isInvoiceLike = false;
			boolean isOrderLike = false;
			boolean isReturnLike = false;

			// At most one of the three flags is set; any other type loads items with all three
			// false.
			if ((documentType == 1008) || (documentType == 1004)
			    || (documentType == 1010) || (documentType == 1002)) {
				isInvoiceLike = true;
			} else {
				if ((documentType == 1003) || (documentType == 33)
				    || (documentType == 1009)) {
					isOrderLike = true;
				} else {
					if (documentType == 31) {
						isReturnLike = true;
					}
				}
			}

			final RecordList items = ReceiptQueries.loadReceiptItemsPage(ref, part, maxRows, offset, isInvoiceLike, isOrderLike, isReturnLike, documentType, reader, mapping, false);
			String receiptId = "";
			DataMap docRec = new DataMap();

			if (!(data.getString("ExternalId").length() == 0)) {
				docRec.put("DocId", data.getString("ExternalId"));
			}

			if (data.has("NotChangeStockOnPcmSynchronization")) {
				docRec.put("NotChangeStockOnPcmSynchronization", data.getBoolean("NotChangeStockOnPcmSynchronization"));
			}

			// ids[0] is the POS id and ids[1] the receipt id, matching the PosId/ReceiptId
			// parameters in loadDocument.
			final int[] ids = mapping.toIds(data.getRef("DocId"));
			receiptId = ids[1] + "";
			docRec.put("MiniMarketId", receiptId);
			docRec.put("SystemNumber", ids[1]);
			docRec.put("PosNumber", ids[0]);
			docRec.put("PosId", ids[0]);
			docRec.put("DocItems", items);
			docRec.put("Part", part);
			docRec.put("DocumentSource", data.getInt("DocumentSource"));
			docRec.put("IsPending", data.getInt("IsPending"));
			docRec.put("PriceLevel", data.getInt("PriceLevel"));

			String DocTypePart = data.getString("DocNumber");
			docRec.put("DocNumberPart", DocTypePart);

			// Joined with ';', e.g. POS 3 and receipt 1542 give "3;1542". groupPaymentsByReceipt
			// keys use ':' instead, so the two keys are not interchangeable.
			String MMid = "" + ids[0];
			MMid = MMid + ";" + ids[1];
			docRec.put("MMid", MMid);

			docRec.put("isActive", data.getInt("isActive"));
			docRec.put("ExtType", extType);

			if (documentType == 1026) {
				if (data.hasValue("TotalToPay")) {
					docRec.put("TotalToPay", data.getAmount("TotalToPay"));
				}
			}

			// A page shorter than maxRows is taken as the final page of items. For example,
			// maxRows 100 with 37 items sends LastUpdate.
			if (items.size() < maxRows) {
				docRec.put("LastUpdate", data.getDate("LastUpdate"));
			}

			// Only an empty page sets LastPart true; a short non-empty page still gets false. For
			// example, 250 items at 100 per page give pages of 100, 100, 50 and 0, and only the
			// fourth is LastPart.
			if (items.size() == 0) {
				docRec.put("LastPart", true);
				boolean IsOrderFromCustomerPcm2www = false;

				// If reading description 139 fails, the error is printed and the document is
				// treated as not coming from the customer web order.
				try {
					if (documentType == 33 && extType == 0) {
						String placeholder = DbLibDocument.readReceiptDescriptionText(reader, ref, 139, mapping, false);
						if (placeholder == null || placeholder.length() == 0) {
							IsOrderFromCustomerPcm2www = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					IsOrderFromCustomerPcm2www = false;
				}

				if ((documentType == 33 && (extType == 1 || IsOrderFromCustomerPcm2www )) || (documentType == 1003)) {
					docRec.put("IsOrderFromCustomerPcm2www", IsOrderFromCustomerPcm2www);
					int[] k = mapping.toIds(ref);
					docRec.put("MaxReceiptitemId", ReceiptQueries.findLastReceiptItem(reader, k[0], k[1], false).getAmount("receiptitemid"));
				}
			} else {
				// These retail VAT flags are taken from the first item of the page only.
				DataRecord rec = (DataRecord) items.get(0);

				if (rec.has("isSourceRetailVatFromValue")) {
					docRec.put("isSourceRetailVatFromValue", rec.getBoolean("isSourceRetailVatFromValue"));
				}

				if (rec.has("issourceretailvaluebrutto")) {
					docRec.put("issourceretailvaluebrutto", rec.getBoolean("issourceretailvaluebrutto"));
				}

				docRec.put("LastPart", false);
			}

			docRec.put("IssueDateTime", data.getDate("IssueDateTime"));
			docRec.put("DeliveryDateTime", data.getDate("DeliveryDateTime"));
			docRec.put("CreationDateTime", data.getDate("CreationDateTime"));
			docRec.put("ExternalDocNumber", data.getString("ExternalDocNumber"));
			docRec.put("DocumentType", data.getInt("DocumentType"));

			if (data.has("CustomerId") && data.getRef("CustomerId") != null) {
				String ExtId = CustomerDataExchange.readExternalId(data.getRef("CustomerId"), reader, mapping, false);

				if (ExtId == null || ExtId.length() == 0) {
					docRec.put("Customer", CustomerDataExchange.readCustomerByIdForExchange(data.getRef("CustomerId"), reader, false, mapping));
				} else {
					docRec.put("CustomerExternalId", ExtId);
				}
			}

			if (data.has("TaxPayerId") && data.getRef("TaxPayerId") != null) {
				// When the tax payer is the customer, the customer's external id is reused. If the
				// customer was sent as a full Customer record instead, no TaxPayerExternalId is
				// added.
				if (data.getRef("CustomerId").compareTo(data.getRef("TaxPayerId")) == 0) {
					if (docRec.hasValue("CustomerExternalId") && !docRec.getString("CustomerExternalId").isEmpty()) {
						docRec.put("TaxPayerExternalId", docRec.getString("CustomerExternalId"));
					}
				} else {
					String ExtId = CustomerDataExchange.readExternalId(data.getRef("TaxPayerId"), reader, mapping, false);
					if (ExtId != null && ExtId.length() != 0) {
						docRec.put("TaxPayerExternalId", ExtId);
					}
				}
			}

			final String description = DbLibDocument.readReceiptDescriptionText(reader, ref, 0, mapping, false);
			if (description != null) {
				docRec.put("Description", description);
			}

			final RecordList descriptions = DbLibDocument.readReceiptDescriptions(reader, ref, mapping, false);

			// Keyed by description type, so if a type occurs twice, only the last text read is
			// kept.
			final HashMap<Integer, String> descriptionsHash = new HashMap<Integer, String>();

			for (int i = 0; descriptions.size() > i; i++) {

				int type = ((DataRecord) descriptions.get(i)).getInt("Type");
				String value = ((DataRecord) descriptions.get(i)).getString("Description");

				descriptionsHash.put(type, value);
			}

			// Types mapped to their own fields are removed so they are not repeated in the
			// Descriptions list. The print data builders below see the map after 119 and 120 are
			// removed but before 125 and 135–137 are, so moving these steps changes what they
			// receive.
			if (descriptionsHash.containsKey(119)) {
				docRec.put("SklepBankNazwa", descriptionsHash.get(119));
				descriptionsHash.remove(119);
			}

			if (descriptionsHash.containsKey(120)) {
				docRec.put("SklepKontoBankowe", descriptionsHash.get(120));
				descriptionsHash.remove(120);
			}

			// Type 52 is not removed, so it also stays in Descriptions. It is forwarded only for
			// 1009, and only when the setting equals "1", ignoring case.
			if (descriptionsHash.containsKey(52) && (documentType == 1009)) {
				final String sell = DocumentNumberDb.readSetting(reader, "SprzedazAutoMPDoMWwMMGdyZatwierdzone", "_pcm", false);
				if (sell != null && sell.equalsIgnoreCase("1")) {
					docRec.put("MWDeliveryInTransitAutoAccept", descriptionsHash.get(52));
				}
			}

			docRec.put("CustomerPrintData", PrintDataBuilder.buildCustomerPrintData(descriptionsHash, true));

			if (documentType == 31) {
				docRec.put("TaxPayerPrintData", PrintDataBuilder.buildTaxPayerPrintData(descriptionsHash, true));
			}

			if (descriptionsHash.containsKey(125)) {
				docRec.put("GrupyGTU", descriptionsHash.get(125));
				descriptionsHash.remove(125);
			}

			if (descriptionsHash.containsKey(135)) {
				docRec.put("KontrahentPodmiotPowiazany", descriptionsHash.get(135));
				descriptionsHash.remove(135);
			}

			if (descriptionsHash.containsKey(136)) {
				docRec.put("PlatnikPodmiotPowiazany", descriptionsHash.get(136));
				descriptionsHash.remove(136);
			}

			if (descriptionsHash.containsKey(137)) {
				docRec.put("StockReservationWebOrderFromCustomer", descriptionsHash.get(137));
				descriptionsHash.remove(137);
			}

			//
			// remaining descriptions
			//
			final DataList grupy = new DataList(ValueType.STRUCT);
			// HashMap iteration order is unspecified, so the order of the Descriptions rows is not
			// stable.
			final Set<Integer> keys = descriptionsHash.keySet();

			for (final Integer key : keys) {
				final String value = descriptionsHash.get(key);
				final DataMap row = new DataMap();
				row.put("Type", key);
				row.put("Description", value);
				grupy.add(row);
			}

			docRec.put("Descriptions", grupy);

			if (linkedRows != null) {
				for (int i = 0; i < linkedRows.size(); i++) {

					final ProductRef2 docId = ((DataRecord) linkedRows.get(i)).getRef("DocId");
					final DataRecord row = ReceiptQueries.loadDocument(docId, reader, mapping, false);
					final String extDoc = row.getString("ExternalId");
					Integer type = row.getInt("DocumentType");

					try {
						// Integer.valueOf throws for a non-numeric external id; that is caught
						// here and only skips ObrotOpakFaktDoParWiazanie.
						if ((type == 9) && (documentType == 1026)) {
							if ( ((DataRecord) linkedRows.get(i)).getInt("type") == 25) {
								docRec.put("ObrotOpakFaktDoParWiazanie", Integer.valueOf(extDoc));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Linked documents without an external id add no flags here, but the 1015
					// check below still applies to them.
					if (extDoc != null && extDoc.length() > 0) {

						final RecordList connectedItems = DbLibDocument.readLinkedDocuments(docId, reader, mapping, 0, false, false);

						// Only the first document linked to this linked document is inspected.
						if (documentType == 1010) {
							boolean sendFlag = true;

							// jesli do faktury vat podlaczone jest mp bez mw
							// to nie wysylamy tej wartosci do pcm2www

							if (connectedItems.size() > 0) {
								final DataRecord row2 = ReceiptQueries.loadDocument(((DataRecord) connectedItems.get(0)).getRef("DocId"), reader, mapping, false);

								if (row2.getString("ExternalId").length() > 0 && row2.getInt("documenttype").intValue() == 1023) {
									sendFlag = false;
								}
							}

							if (sendFlag) {
								docRec.put("czyMPBezMW", true);
							}
						} else {
							if ((documentType == 1002) && (type == 1023)) {
								boolean sendDeliveryInTransitAutoAcceptImmediateFlag = false;
								boolean sendDeliveryInTransitFlag = false;

								// The current document's own descriptions are scanned for type 52
								// equal to 1. A non-numeric type-52 text throws
								// NumberFormatException out of this method, since it is not inside
								// a try.
								for (int j = 0; j < descriptions.size(); j++) {

									final DataRecord des = (DataRecord) descriptions.get(j);
									final Integer txtType = des.getInt("type");

									if ((txtType == 52) && (Integer.valueOf(des.getString("description")) == 1)) {
										sendDeliveryInTransitAutoAcceptImmediateFlag = true;
										break;
									}
								}

								if (sendDeliveryInTransitAutoAcceptImmediateFlag) {
									final String mwDeliveryInTransitImmediate = DbLibDocument.readReceiptDescriptionText(reader, docId, 52, mapping, false);
									// The linked 1023 document's own type-52 text must parse to 0
									// for MWDeliveryInTransit to be sent.
									if (mwDeliveryInTransitImmediate != null && mwDeliveryInTransitImmediate.length() > 0 && Integer.valueOf(mwDeliveryInTransitImmediate) == 0) {
										sendDeliveryInTransitFlag = true;
									}
								}

								if (sendDeliveryInTransitFlag) {
									DataMap values = new DataMap();
									values.put("Value", "1");
									values.put("ExternalId", Integer.valueOf(extDoc));
									values.put("DeliveryDateTime", data.getDate("DeliveryDateTime"));
									docRec.put("MWDeliveryInTransit", values);
								}
							}
						}
					}

					// a linked document of type 1015 blocks editing on PCM
					if (documentType == 31 && type == 1015) {
						docRec.put("DisableEditOnPCM", true);

						try {
							// A failure to load the VAT info is printed and leaves the flag unset,
							// so DisableEditOnPCM is still sent.
							InvoiceVatInfo invoiceVatInfo = InvoiceVatInfo.load(reader, mapping.toIds(ref)[0], mapping.toIds(ref)[1], false);
							if ((invoiceVatInfo != null) && (invoiceVatInfo.getStatus() != null) && (invoiceVatInfo.getStatus() == 1)) {
								docRec.put("InvoiceVatCreatedBySaveAsInvoiceVat", true);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// This runs once per matching linked 1015 row, so several such rows repeat
						// these reads.
						final RecordList receipts = DbLibDocument.readLinkedDocuments(ref, reader, mapping, -1, true, false);

						for (int j = 0; j < receipts.size(); j++) {

							final DataRecord row2 = ((DataRecord) receipts.get(j));
							final Integer type2 = row2.getInt("type");

							if (type2 == 18) {

								final ProductRef2 receiptRef = row2.getRef("docid");
								final String sql = "SELECT IsActive,ExternalId FROM Receipt WHERE PosId = :PosId AND ReceiptId = :ReceiptId";
								final ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
								params.add(NamedQueryParams.param("PosId", mapping.toIds(receiptRef)[0]));
								params.add(NamedQueryParams.param("ReceiptId", mapping.toIds(receiptRef)[1]));
								final DataRecord data2 = NamedQueryParams.queryFirst(reader, sql, params, (QueryOptions) null, false);
								// Only receipts linked with type 18 are checked; their external id
								// is reported only when the receipt is inactive.
								if (data2.getInt("isActive") == 0) {
									docRec.put("InvoiceVatConnectedToInactivePayInExternalId", data2.getString("ExternalId"));
								}
							}
						}
					}
				}
			}

			if (documentType == 1015) {
				// Loyalty points are sent with every part, unlike ConnectedFormulaTable, which
				// goes only with part 0.
				final DataList points = LoyaltyPointsDao.load(ids[0], ids[1], reader, false).getList("LoyaltyPointsTable");
				docRec.put("LoyaltyPointsTable", points);

				final RecordList connectedItems = DbLibDocument.readLinkedDocuments(ref, reader, mapping, -1, true, false);
				final DataList tableFormula = new DataList(ValueType.STRUCT);

				for (int i = 0; i < connectedItems.size(); i++) {

					final DataRecord row = (DataRecord) connectedItems.get(i);
					final Integer type = row.getInt("Type");

					// Links of type 20 are collected as formula rows; type 17 marks the document
					// as not editable on PCM.
					if (type == 20) {
						tableFormula.add(row);
					} else {
						if (type == 17) {

							docRec.put("DisableEditOnPCM", true);

							final ProductRef2 docId = row.getRef("docId");

							try {
								InvoiceVatInfo invoiceVatInfo = InvoiceVatInfo.load(reader, mapping.toIds(docId)[0], mapping.toIds(docId)[1], false);
								if (invoiceVatInfo.getStatus() != null && invoiceVatInfo.getStatus().equals(1)) {
									docRec.put("WZCreatedBySaveAsInvoiceVat", true);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

				if (part == 0 && tableFormula.size() > 0) {
					docRec.put("ConnectedFormulaTable", tableFormula);
				}
			}

			// Header data such as totals, operator, store, currency and connected documents is
			// sent only with the first part.
			if (part == 0) {
				final RecordList curency = ReceiptQueries.loadReceiptRows(ref, reader, mapping, false);
				final RecordList vatRate = ReceiptQueries.loadAddReceiptRows(ref, reader, mapping, false);
				if (linkedRows == null) {
					linkedRows = DbLibDocument.readLinkedDocuments(ref, reader, mapping, -1, false, false);
				}

				if (data.getRef("OperatorId") != null && !data.getRef("OperatorId").isEmpty()) {
					final DataRecord operator = PosPremiumOperatorDb.readOperator(reader, data.getRef("OperatorId"), false);
					docRec.put("OperatorName", operator.getString("Name"));
					if ((operator.getString("ExternalId") != null) && (operator.getString("ExternalId").length() > 0)) {
						docRec.put("OperatorExtId", operator.getString("ExternalId"));
					}
				}

				docRec.put("StoreNumber", StoreDao.getStoreNumber(reader, data.getRef("WarehouseId"), mapping, false));
				docRec.put("CurrencyInfo", curency);
				docRec.put("VatRateRetailInfo", vatRate);

				final DataList linkedDocList = new DataList(ValueType.STRUCT);

				for (int i = 0; i < linkedRows.size(); i++) {

					final DataRecord row = ((DataRecord) linkedRows.get(i));
					final DataMap map = new DataMap();
					map.put("Type", row.getInt("Type"));

					final DataRecord data2 = ReceiptQueries.loadDocument(row.getRef("DocId"), reader, mapping, false);
					final String extId = data2.getString("ExternalId");

					// Linked documents without an external id are left out of
					// ConnectedDocumentTable.
					if (extId != null && extId.length() > 0) {
						map.put("DocId", extId);
						map.put("ExternalDocNumber", data2.getString("ExternalDocNumber"));
						map.put("DocumentType", data2.getInt("DocumentType"));

						if (documentType == 1010) {
							final RecordList connected = DbLibDocument.readLinkedDocuments(row.getRef("DocId"), reader, mapping, 0, false, false);
							if (connected.size() > 0) {
								final ProductRef2 orgProductRef = ((DataRecord) connected.get(0)).getRef("DocId");
								final DataRecord data3 = ReceiptQueries.loadDocument(orgProductRef, reader, mapping, false);
								final String orgDocId = data3.getString("ExternalId");
								if (orgDocId.length() > 0) {
									map.put("OrgMWDocId", orgDocId);
								}
							}
						}

						linkedDocList.add(map);
					}
				}

				if (linkedDocList.size() > 0) {
					docRec.put("ConnectedDocumentTable", linkedDocList);
				}

				if (data.has("CustomerId") && data.getRef("CustomerId") != null) {
					docRec.put("CustomerId", data.getRef("CustomerId"));
				}

				docRec.put("IssueDateTime", data.getDate("IssueDateTime"));
				docRec.put("DeliveryDateTime", data.getDate("DeliveryDateTime"));
				docRec.put("CreationDateTime", data.getDate("CreationDateTime"));

				docRec.put("TotalRetailBrutto", data.getAmount("TotalRetailBrutto"));
				docRec.put("TotalRetailNetto", data.getAmount("TotalRetailNetto"));
				docRec.put("TotalRetailVat", data.getAmount("TotalRetailVat"));

				docRec.put("DocNumber", data.getString("DocNumber"));
				docRec.put("DocumentType", data.getInt("DocumentType"));
				docRec.put("ExternalDocNumber", data.getString("ExternalDocNumber"));
				docRec.put("Value1", data.getAmount("Value1"));
				docRec.put("Value2", data.getAmount("Value2"));
				// Encodes the sign of Value3: zero gives 0, negative gives 1, and positive stays
				// -1. For example, -5.00 gives 1 and 12.50 gives -1. The field is omitted when
				// Value3 is absent or null.
				Integer value3 = -1;
				if (data.has("Value3") && data.getAmount("Value3") != null) {
					if (AmountFactory.of(data.getAmount("value3")).isZero()) {
						value3 = 0;
					} else if (AmountFactory.of(data.getAmount("value3")).isNegative()) {
						value3 = 1;
					}
					docRec.put("Value3", value3);
				}

				docRec.put("Status", data.getInt("Status"));

				String extOperatorId = findOperatorExternalId(ref, reader, mapping, false);
				if (extOperatorId != null) {
					docRec.put("AddOperatorExtId", extOperatorId);
				}
			}

			return docRec;
		} finally {

			if (exportGoods) {
				reader.close();
			}
		}	
	}

	/**
	 * Returns the payments of one document. The left joins keep payments whose form or currency
	 * row is missing, with null names.
	 */
	public static RecordList getPaymentForms(ProductRef2 docId, DbConnection3 reader, IdentifierFactory mapping, boolean exportGoods) throws DbException {

		RecordCursor rc = null;
		final DataList createMap = new DataList(ValueType.STRUCT);

		try {
			try {
				final ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
				final int[] ids = mapping.toIds(docId);
				params.add(NamedQueryParams.param("PosId", ids[0]));
				params.add(NamedQueryParams.param("ReceiptId", ids[1]));
				rc = NamedQueryParams.query(reader, "select PaymentForm.Name, Currency.Name as CurrencyName, ReceiptPayment.ValueInCurrency as Value from ReceiptPayment"
				    + " left join PaymentForm on (ReceiptPayment.PaymentFormId = PaymentForm.PaymentFormId)" + " left join Currency on (ReceiptPayment.CurrencyId = Currency.CurrencyId)" + " where ReceiptId=:ReceiptId and posId=:PosId",
				  params, new PaymentRowMapper(), exportGoods);

				// A RecordException ends the loop but is not rethrown, so the list may be partial;
				// the cursor is still closed.
				while (rc.hasNext()) {
					createMap.add(rc.current());
				}

			} catch (RecordException e) {
				// the rows read so far are returned
			}

		} finally {
			if (rc != null) {
				rc.close();
			}
		}

		return createMap;
	}

	/**
	 * The condition is appended verbatim after the joins, so it must supply the whole WHERE clause
	 * and may use only parameter names present in params.
	 */
	public static HashMap<String, DataList> groupPaymentsByReceipt(DbConnection3 reader, String condition, ArrayList<QueryParam2> params, boolean exportGoods) throws DbException {

		final HashMap<String, DataList> createMap = new HashMap<String, DataList>();
		RecordCursor rc = null;

		try {
			try {
				rc = NamedQueryParams.query(reader,
				    "select PaymentForm.Name, Currency.Name as CurrencyName, ReceiptPayment.ValueInCurrency as Value, Receipt.ReceiptId as ReceiptId, Receipt.PosId as PosId from ReceiptPayment "
				        + " left join PaymentForm on (ReceiptPayment.PaymentFormId = PaymentForm.PaymentFormId) "
				        + " left join Currency on (ReceiptPayment.CurrencyId = Currency.CurrencyId) "
				        + " LEFT JOIN DocExt ON ReceiptPayment.ReceiptId = DocExt.ReceiptId AND ReceiptPayment.PosId = DocExt.PosId "
				        + " LEFT JOIN Receipt ON ReceiptPayment.ReceiptId = Receipt.ReceiptId AND ReceiptPayment.PosId = Receipt.PosId " + condition, params,
				  new GroupedPaymentRowMapper(), exportGoods);

				while (rc.hasNext()) {
					final DataRecord dataRecord = rc.current();
					// Key is "PosId:ReceiptId", for example "3:1542"; all payments of one receipt
					// collect in one list in cursor order.
					String mmId = dataRecord.getValue("PosId").toString() + ":" + dataRecord.getValue("ReceiptId").toString();
					DataList recList = createMap.get(mmId);
					if (recList == null) {
						recList = new DataList(ValueType.STRUCT);
					}
					recList.add(dataRecord);
					createMap.put(mmId, recList);
				}
			} catch (RecordException e) {
				// the payments grouped so far are returned
			}

		} finally {
			if (rc != null) {
				rc.close();
			}
		}

		return createMap;
	}

	/**
	 * Loads exactly one receipt header by POS and receipt id; the localized message is the one
	 * reported when it cannot be read.
	 */
	static DataRecord loadDocument(ProductRef2 docId, DbConnection3 reader, IdentifierFactory mapping, boolean exportGoods) throws DbException, RecordException {

		final ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
		final int[] ids = mapping.toIds(docId);
		params.add(NamedQueryParams.param("PosId", ids[0]));
		params.add(NamedQueryParams.param("ReceiptId", ids[1]));

		return NamedQueryParams.queryOne(reader, selectReceiptWithExtSql(), params, new DocumentRowMapper(mapping, reader), Messages.getBundle().getString("TDbLibDeliveryDocument.Nie_mozna_odczytac_dokumentu_z_bazy"), exportGoods);
	}

	/**
	 * If several rows match, the last one read wins; if none match, the result is null.
	 */
	static DataRecord loadReceiptItem(DbConnection3 reader, int posId, int recId, int itemId) throws DbException {

		ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
		params.add(NamedQueryParams.param("PosId", posId));
		params.add(NamedQueryParams.param("ReceiptId", recId));
		params.add(NamedQueryParams.param("ReceiptItemId", itemId));

		DataRecord dataRec = null;
		RecordCursor rc = NamedQueryParams.query(reader, selectDocItemExtSql(), params, new ReceiptItemRowMapper(), false);
		while (rc.hasNext()) {
			dataRec = rc.current();
		}

		if (rc != null) {
			rc.close();
		}

		return dataRec;
	}
}
