package pl.com.galnolix.pos72db;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import unnamed.PrintDataDescriptions;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.SqlType;
import unnamed.DbConnectionFactory;
import unnamed.NamedQueryParams;
import unnamed.DataMap;
import unnamed.RecordException;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.RecordList;
import unnamed.ConfigException3;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.AmountFactory;
import unnamed.RecordValues;

public class DbLibDocument {
	private static Integer cachedId = null;
	
	private static String insertReceiptBillSql = "INSERT INTO ReceiptBill(ReceiptId,PosId,Value,Interest,Fee " +
	",Issuer,Reason,Barcode,Type) VALUES(?,?,?,?, ?,?,?,?,?)";
	static String insertReceiptToReceiptSql = " INSERT INTO ReceiptToReceipt " +
	" (ReceiptId,PosId,ReceiptId2,PosId2,Type) " +
	"VALUES (?,?,?,?,?)";
	
	static String updateDocNrSql = "UPDATE Receipt "+
	"SET DocNr = :docNr WHERE ReceiptId = :receiptId";

	public static DataRecord saveReceipt(DataRecord data, DbConnection3 session, String transId, 
			ProductRef2 posId, ProductRef2 operatorId, ProductRef2 shiftId, 
			boolean commit, DocumentFormulaType type, boolean startTrans) 
	throws DbException {
		try 
		{
			if (startTrans) beginTransaction(session);
			int counter = 0;
			int frmId = 0;

			String fullNumber = "";

			DatePeriod today = DateUtils.now();

			boolean isNew = true; // Flaga czy to nowy dokument

			Pos72Receipt receipt = new Pos72Receipt();

			java.util.Set<String> keys = new HashSet<String>();
			String[] thash = {	"StoreId", "IsOffline", "CustomerCard", "PostalCode", 
					"TotalPrepaid", "TotalBill","PrinterNumber",
					"PrinterReportNumber","PendingOwner","DocumentSource",
					"ExternalId" 
			};
			for (String s : thash) keys.add(s);
			if(data.hasField("ExtType") && data.getValue("ExtType") != null)
				frmId = data.getInteger("ExtType");

			// A non-empty DocId means editing: the old rows are cleared and the record is saved
			// again under the same PosId and ReceiptId. No counter is taken, so DocCounter stays 0
			// and the number comes from DocNumber.
			if (data.hasField("DocId") && data.getRef("DocId") != null && !data.getRef("DocId").isEmpty()) {	//edycja paragonu
				isNew = false;
				fullNumber = data.getString("DocNumber");

				ProductRef2 docId = data.getRef("DocId");

				int[] recCodes = getIdConverter().toIds(docId);  
				receipt.setPosId(recCodes[0]);
				receipt.setReceiptId(recCodes[1]);

				// usunięcie dotychczasowych danych dokumentu
				clearReceiptTables (docId, session);
				// Only edits add these two names to the key set given to receipt.save.
				keys.add("OperatorId");
				keys.add("ShiftId");
			} else {
				receipt.setPosId(getIdConverter().toId(posId));
				DatePeriod bdate = DateUtils.now();
				try { 
					// Counters are allocated per period starting on January 1 of the current year,
					// so any day in June gives January 1 of that year. If setDate fails, the trace
					// is printed and the period falls back to the current moment.
					bdate.setDate(bdate.getYear(), 1, 1);
				} catch (ConfigException3 cex) {
					cex.printStackTrace();
				}
				// An injected counter provider takes precedence over allocating the counter in the
				// database. Its failures are rethrown as DbException so the catch below rolls
				// back.
				if(getCounterProvider() == null)
					counter = allocateDocumentCounterForType(docTypeToCode(type), frmId, bdate, session, false, false);
				else {
					try {
						counter = getCounterProvider().nextCounter(type, frmId, bdate, false);
					} catch(Exception e) {
						throw new DbException(e.getMessage(), e);
					}
				}
			}
			int contractorIdCB = getIdConverter().toId((ProductRef2)data.getRef("CustomerId"));
			int payerIdCB = getIdConverter().toId((ProductRef2)data.getRef("TaxPayerId"));

			receipt.setOperatorId(getIdConverter().toId(operatorId));
			receipt.setShiftId(getIdConverter().toIds(shiftId)[0]);
			receipt.setCustomerId(contractorIdCB);
			receipt.setTaxPayerId(payerIdCB);
			receipt.setDateOfIssue(RecordValues.getDate(data, "DateOfIssue"));
			receipt.setDocType(docTypeToCode(type));
			receipt.setExtType(frmId);

			receipt.setTotalToPay(data.getAmount("TotalToPay"));

			receipt.setTotalDiscount(RecordValues.getAmount(data, "TotalDiscount"));
			receipt.setValueDiscount(RecordValues.getAmount(data, "ValueDiscount"));
			receipt.setTotalNetto(RecordValues.getAmount(data, "TotalNetto"));
			receipt.setTotalBrutto(RecordValues.getAmount(data, "TotalBrutto"));

			receipt.setDepositSold(RecordValues.getAmount(data, "DepositSold"));
			receipt.setDepositReturned(RecordValues.getAmount(data, "DepositReturned"));
			receipt.setReceiptKind(getReceiptKind(data));

			// Element 0 is the PosId and element 1 is the ReceiptId of the saved receipt; every
			// child row below is keyed by this pair.
			int[] returnDocId = 
					receipt.save(transId, session, false, keys.toArray(new String[keys.size()])
					);
			ArrayList parIdParams = new ArrayList();
			parIdParams.add(DbConnectionFactory.createParam(1, returnDocId[1]));
			parIdParams.add(DbConnectionFactory.createParam(2, getIdConverter().toId(posId)));

			// dołączenie dokumentów bazowych
			Set<Integer> iwDocIdSet = new HashSet<Integer>();	// dokumenty powiązane z dokumentami bazowymi; null, gdy któryś dokument bazowy nie ma powiązań
			boolean externalReceiptSaved = false;
			if (data.hasField("BaseReceipt"))
			{
				RecordList brl = data.getList("BaseReceipt");			// lista dokumentów bazowych

				for (int ind=0; ind < brl.size(); ind++)
				{
					DataRecord brRecord = (DataRecord) brl.get(ind);

					if (brRecord.getBoolean("IsExternal"))
					{
						// zapisz powiązany dokument zewnętrzny
						ExternalReceipt rec2 = createReceiptRecord (session, 
								brRecord.getString("ExternalId"),
								brRecord.getRecord("OrgReceipt"),
								receipt.getPosId(), receipt.getOperatorId(), receipt.getShiftId()					
						);
						// zapisz powiązanie na zewnątrz
						DocumentLink dlink = new DocumentLink();
						dlink.setPosId(returnDocId[0]);
						dlink.setReceiptId(returnDocId[1]);
						dlink.setType(1);
						dlink.setPosId2(receipt.getPosId());
						dlink.setReceiptId2(rec2.getReceiptId());
						dlink.save(true, session, false);

						externalReceiptSaved = true;
					} 
					else 
					{
						// zapisz powiązanie z dokumentem bazowym
						ProductRef2 linkedDocId = brRecord.getRef("ReceiptId");  
						DocumentLink dlink = new DocumentLink();
						dlink.setPosId(returnDocId[0]);
						dlink.setReceiptId(returnDocId[1]);
						dlink.setType(1);
						dlink.setPosId2(getIdConverter().toIds(linkedDocId)[0]);
						dlink.setReceiptId2(getIdConverter().toIds(linkedDocId)[1]);
						dlink.save(true, session, false);

						ArrayList<ReceiptLink> linklist = ReceiptLink.findForReceipt(session, 
								getIdConverter().toIds(linkedDocId)[0],
								getIdConverter().toIds(linkedDocId)[1],
								false							
						);
						// Once null, later base documents cannot restore the set, so no shared
						// link will be written.
						if(linklist.size() == 0)
							iwDocIdSet = null;
						for(int j=0; j < linklist.size(); j++)
						{
							ReceiptLink internalLink = (ReceiptLink) linklist.get(j);

							if(iwDocIdSet != null) {
								iwDocIdSet.add (internalLink.getLinkedReceiptId());
							}       
						}
					} // else
				}  // for ind
			}

			// A ReceiptLink is copied onto the new receipt only when all base documents point to
			// the same single linked receipt; two distinct ids or none write nothing.
			if(iwDocIdSet != null && iwDocIdSet.size() == 1) {
				Integer[] iwDocId = iwDocIdSet.toArray(new Integer[1]);
				ReceiptLink ilink = new ReceiptLink();
				ilink.setPosId(returnDocId[0]);
				ilink.setReceiptId(returnDocId[1]);
				ilink.setLinkedReceiptId(iwDocId[0]);
				ilink.save(true, session, false);
			}
			ProductRef2 docId = getIdConverter().toRef(returnDocId[0], returnDocId[1]);
			// Numbers are built only for new documents; edits keep the DocNumber passed in.
			if(isNew) 
				fullNumber = buildDocNumber(session, type, frmId, counter, docId, today, false);

			// Stosowanie ręcznego numeru faktury
			if(isNew && data.hasField("DocNr")) {
				try {
					fullNumber = data.getString("DocNr");
					ArrayList params = new ArrayList();
					if (data.getString("DocNr") == null)
						params.add(NamedQueryParams.nullParam("docNr", SqlType.STRING));
					else
						params.add(NamedQueryParams.param("docNr", fullNumber));
					params.add(NamedQueryParams.param("receiptId", returnDocId[1]));
					NamedQueryParams.execute(session, updateDocNrSql, params, "", false);
				} catch(RecordException recordEx) {
					throw new DbException( "B\u0142\u0105d podczas wype\u0142niania pola 'DocNr' w tabeli 'Receipt': " 
							+ recordEx.getMessage(), recordEx);
				}
			} 
			DataMap out = new DataMap();
			out.put("InvoiceNumber", fullNumber);
			out.put("InvoiceId", docId);
			out.put("docNumber", fullNumber);
			out.put("docId", docId);
			out.put("DocCounter", counter);
			// The system number is the bare ReceiptId, without the PosId.
			out.put("SystemNumber", Integer.toString(returnDocId[1]));
			out.put("IsDeleted", false);

			// --- zapisz VatRateInfo ---
			if(data.hasField("VatRateInfo"))
				writeVatRateInfo (docId, data.getList("VatRateInfo"), session, getIdConverter(), true, false);

			// --- zapisz harmonogram płatności ---
			if(data.hasField("PaymentToDate") && data.getDate("PaymentToDate") != null)
				PaymentScheduleWriter.write(session, docId, 1, 
						DateUtils.fromDate(data.getDate("PaymentToDate")),
						data.getInteger("PaymentFormType"), 1, 0, false
				);
			else
				PaymentScheduleWriter.write(session, docId , 1, 
						DateUtils.fromDate(data.getDate("DateOfIssue")), 
						data.getInteger("PaymentFormType"), 1, 0, false
				);

			// --- zapisz pozycje dokumentu ---
			Set<String> gtuGroup = new HashSet <String> ();
			RecordList dil = data.getList("DocItems");
			for (int ind=0; ind < dil.size(); ind++)
			{
				DataRecord itemRec = (DataRecord) dil.get(ind);
				
				// Only non-null, non-empty groups are collected for description 125.
				if ((itemRec.getValue("ProduktGrupaGTU") != null) &&
						((itemRec.getString("ProduktGrupaGTU").isEmpty()) != true)) {
					gtuGroup.add(itemRec.getString("ProduktGrupaGTU"));
				}

				ReceiptItem item = new ReceiptItem();
				item.setPosId(returnDocId[0]);
				item.setReceiptId(returnDocId[1]);
				item.setProductId(getIdConverter().toId((ProductRef2)itemRec.getRef("ProductId")));
				// Tax-free items store a VAT rate of -1 instead of their VatRateValue.
				if( itemRec.getInteger("VatRateTaxFree").intValue() == 1 )
					item.setVatRate(AmountFactory.parse("-1"));
				else
					item.setVatRate(itemRec.getAmount("VatRateValue"));
				item.setProductType(itemRec.getInteger("ProductType"));

				item.setBasePrice( 
						AmountFactory.valueOf( itemRec.getAmount("BasePrice") ) );
				item.setPrice( AmountFactory.valueOf( itemRec.getAmount("Price") ));
				item.setDiscountType( itemRec.getInteger("DiscountType") );
				item.setDiscountValue( AmountFactory.valueOf(itemRec.getAmount("DiscountValue")) );
				item.setTotalDiscount(itemRec.getAmount("TotalDiscount"));
				item.setTotalBrutto(itemRec.getAmount("TotalBrutto"));
				item.setTotalNetto(itemRec.getAmount("TotalNetto"));
				item.setQuantity(itemRec.getAmount("Quantity"));
				item.setStorno(itemRec.getInteger("Storno"));

				item.setIsReturn( itemRec.getInteger("IsReturn") );
				if( itemRec.hasField( "Barcode" ))
					item.setBarcode(itemRec.getString("Barcode"));
				else
					item.setBarcode("");

				if( itemRec.hasField( "PriceMin" ))
					item.setPriceMin( itemRec.getAmount("PriceMin") ); 
				else
					item.setPriceMin( AmountFactory.ZERO );

				if( itemRec.hasField("DiscountedPrice" ))
					item.setDiscountedPrice(itemRec.getAmount("DiscountedPrice"));
				else
					item.setDiscountedPrice(AmountFactory.ZERO);

				if (itemRec.hasField("ExternalId"))
					item.setExternalId(itemRec.getString("ExternalId"));
				else
					item.setExternalId("");

				if (itemRec.hasField("SellPrice"))
					item.setSellPrice(itemRec.getAmount("SellPrice"));
				else
					item.setSellPrice(AmountFactory.ZERO);

				// The returned item id keys the per-item info rows 16, 19 and 27 written below.
				int itemId = item.save(session, session.getTransactionId(), false, new String[0]);

				// zapisz znaczniki konfiguracji dotychczasowej i rozszerzonej
				if(itemRec.hasField("ItemRelatedInfo")) {
					ItemInfoWriter.write(itemRec.getString("ItemRelatedInfo"), 16, 
							returnDocId[0], returnDocId[1],
							itemId, session, false
					);  
				}
				if(itemRec.hasField("ItemRelatedInfoExt")) {
					ItemInfoWriter.write(itemRec.getString("ItemRelatedInfoExt"), 19, 
							returnDocId[0], returnDocId[1],
							itemId, session, false
					);  
				}
				
				if (itemRec.hasValue("ProduktGrupaGTU"))
					ItemInfoWriter.write(itemRec.getString("ProduktGrupaGTU"), 27, 
							returnDocId[0], returnDocId[1],
							itemId, session, false
					);	
			}	// for DocItems

			if(data.hasField("AdditionalInfo"))
				writeAdditionalInfo(data.getRecord("AdditionalInfo"), session, docId, getIdConverter().toPosRef(returnDocId[0]));

			if(data.hasField("Comment")) {
				String comment = data.getString("Comment");
				writeReceiptDescription(session, docId, getIdConverter().toPosRef(returnDocId[0]), 1, comment, false, false);
			}
			
			/* wstaw do tabeli ReceiptDescription wiersz o nr opisu = 47
			 * zawierający datę sprzedaży w formacie dd.MM.yyyy
			 */	
			if(data.hasField("DateOfSale")) {
				DatePeriod dates = DateUtils.fromDate( data.getDate("DateOfSale") );

				// The sale date is stored as text in description 47.
				writeReceiptDescription(session, docId, getIdConverter().toPosRef(returnDocId[0]), 
						47, dates.format( "dd.MM.yyyy" ), false, false);
			}
			
			/* Sprawdź, czy dokument ma wyłączyć zmiany na stanach magazynowych w PCM
			 */
			if (hasRemoteStockChange(data)){
				writeReceiptDescription(session, docId, getIdConverter().toPosRef(returnDocId[0]), 15,
					"NotChangeStockOnPcmSynchronization", false, false);				
			}
			
			/* Sprawdź, czy jest zdefiniowana wpłata */
			if (data.hasField("PaidInPos")) {
				// The paid amount is stored as text with two decimals in description 54.
				writeReceiptDescription(session, docId, 
						getIdConverter().toPosRef(returnDocId[0]), 
						54, AmountFactory.valueOf(data.getAmount("PaidInPos")).format("0.00"),
						false, false);				
			}

			//Uzupełnienie dodatkowych danych płatnika i kontrahenta w opisie dokumentu
			if(data.hasField("CustomerPrintData")) {
				ProductRef2 rcpt = getIdConverter().toPosRef(returnDocId[0]);
				DataRecord customerBaseData = (DataRecord) data.getRecord("CustomerPrintData");
				HashMap<Integer, String> docDescItems = PrintDataDescriptions.forCustomer(customerBaseData);
				/* Sprawdź, czy jest zdefiniowana i dodaj flagę PodmiotPowiązany dla kontrahenta,
				 * na fakturze korygującej typu "Zwrotka o fakturze"
				 */
				if(customerBaseData.hasValue("IsPodmiotPowiazany")){
					// Description 135 for the customer flag is added only on RECEIPTREFUNDINVOICE
					// documents.
					if (type == DocumentFormulaType.RECEIPTREFUNDINVOICE)
						docDescItems.put(135, customerBaseData.getString("IsPodmiotPowiazany"));
				}

				for(Integer itemNum : docDescItems.keySet()) {
					String itemVal = docDescItems.get(itemNum);
						writeReceiptDescription(session, docId, rcpt, itemNum, itemVal, false, false);
				}	
			}
			// Payer print data is written only when the payer differs from the customer; if both
			// ids match, the customer rows already cover it.
			if(data.hasField("TaxPayerPrintData") && contractorIdCB != payerIdCB) {
				ProductRef2 rcpt = getIdConverter().toPosRef(returnDocId[0]);
				DataRecord taxPayerBaseData = (DataRecord) data.getRecord("TaxPayerPrintData");
				HashMap<Integer, String> docDescItems = PrintDataDescriptions.forTaxPayer(taxPayerBaseData);
				/* Sprawdź, czy jest zdefiniowana i dodaj flagę PodmiotPowiązany dla płatnika,
				 * na fakturze korygującej typu "Zwrotka o fakturze"
				 */
				if(taxPayerBaseData.hasValue("IsPodmiotPowiazany")){
					// Description 136 for the payer flag is added only on RECEIPTREFUNDINVOICE
					// documents.
					if (type == DocumentFormulaType.RECEIPTREFUNDINVOICE)
						docDescItems.put(136, taxPayerBaseData.getString("IsPodmiotPowiazany"));
				}
				for(Integer itemNum : docDescItems.keySet()) {
					String itemVal = docDescItems.get(itemNum);
						writeReceiptDescription(session, docId, rcpt, itemNum, itemVal, false, false);
				}	
			}			

			/*
			 * Sprawdź, czy uzupełniasz dane kontrahenta powiązanego
			 * */
			if(data.hasValue("KontrahentPodmiotPowiazany")){
				// Written after the print data and for any document type, so this also applies to
				// 135 when neither print-data branch wrote it.
				writeReceiptDescription(session, docId, getIdConverter().toPosRef(returnDocId[0]), 
						135, data.getValue("KontrahentPodmiotPowiazany").toString(), false, false);
			}
			/*
			 * Sprawdź, czy uzupełniasz dane płatnika powiązanego
			 * */
			if(data.hasValue("PlatnikPodmiotPowiazany")){
				// Written after the print data and for any document type, so this also applies to
				// 136 when neither print-data branch wrote it.
				writeReceiptDescription(session, docId, getIdConverter().toPosRef(returnDocId[0]), 
						136, data.getValue("PlatnikPodmiotPowiazany").toString(), false, false);
			}
			if(data.hasField("PaymentFormType")) { // informacja o formie płatności.
				writeReceiptDescription(session, docId, getIdConverter().toPosRef(returnDocId[0]), 
						55, data.getInteger("PaymentFormType").toString(), false, false);

			}
			if(data.hasField("SklepBankNazwa")) { // informacja o banku sklepu.
				String bankName = (String) data.getString("SklepBankNazwa");

				writeReceiptDescription(session, docId, getIdConverter().toPosRef(returnDocId[0]), 
						119, bankName, false, false);

			}
			if(data.hasField("SklepKontoBankowe")) { // informacja o nr rach. bankowym sklepu.
				String bankAccount = (String) data.getString("SklepKontoBankowe");

				writeReceiptDescription(session, docId, getIdConverter().toPosRef(returnDocId[0]), 
						120, bankAccount, false, false);

			}
			// The mere presence of the field writes "1", whatever its value.
			if(data.hasField("FakturaInna")) { // znacznik 'FakturaInna'.
				writeReceiptDescription(session, docId, getIdConverter().toPosRef(returnDocId[0]), 
						121, "1", false, false);

			}
			/* Zapis pola 125 z listą grup GTU pozycji dokumentu, rozdzielonych przecinkami
			 */
			if(!gtuGroup.isEmpty()) {
				// Items with groups A, A and B give "A,B" or "B,A": duplicates collapse and
				// HashSet order is not fixed.
				String str = "";
				for (String s : gtuGroup)
				{
				  if (str.length() > 0) str += ",";
				  str += s;
				}
				Pos72ReceiptDescription gtugDesc = new Pos72ReceiptDescription();
				gtugDesc.setPosId(returnDocId[0]);
				gtugDesc.setReceiptId(returnDocId[1]);
				gtugDesc.setDescriptionNr(125);
				gtugDesc.setValue(str);
				
				gtugDesc.save(session, "", false, new String[] {});
			}
			
			/* Zapis informacji o formach płatności razem z kwotami */
			if(data.hasField("PaymentFormInvoice")) {
				if ((data.getList("PaymentFormInvoice").size() > 0) ){
					ProductRef2 rcpt = getIdConverter().toPosRef(returnDocId[0]);
					for(int j=0; j < data.getList("PaymentFormInvoice").size(); j++) {
						
						DataRecord pfi = (DataRecord)data.getList("PaymentFormInvoice").get(j);

						writePaymentFormDescription(session, docId, rcpt, 
								pfi.getRef("PaymentFormId") , AmountFactory.valueOf(pfi.getAmount("PaymentFormValue")), "", false, false);
					}
				}
			}
			
			// --- zapisz vat rates ---
			if(!externalReceiptSaved)
				copyReceiptRates(session, false, false, getIdConverter().toIds(docId)[0], getIdConverter().toIds(docId)[1]);
			// zakończ transakcję
			if (startTrans) commitTransaction(session);
			return out;

		}
		catch( Throwable e )
		{

			if (startTrans) rollbackTransaction(session);

			throw new DbException( e.getMessage(), e );
		}
		finally
		{
			// The session is closed whenever commit is true, on success and on failure. Committing
			// the transaction depends on startTrans only.
			if (commit)
				session.close();
		}
	}

}
