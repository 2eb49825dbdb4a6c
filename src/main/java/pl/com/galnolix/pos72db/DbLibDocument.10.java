package pl.com.galnolix.pos72db;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import unnamed.FormatOptions;
import unnamed.TextFormatter;
import unnamed.DocumentTypeCode;
import unnamed.PrintDataFormatter;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.NamedQueryParams;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.ValueType;
import unnamed.RecordList;
import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import unnamed.DatePeriod;
import unnamed.Amount;
import unnamed.AmountFactory;



public class DbLibDocument {
	
	static IdentifierFactory activeIdConverter = null;

	private static Integer cachedId = null;
	private static ProductRef2 cachedRef = null;
	private static DocumentContext cachedContext = null;

	private static String insertReceiptBillSql = "INSERT INTO ReceiptBill(ReceiptId,PosId,Value,Interest,Fee ,Issuer,Reason,Barcode,Type) "
			+ "VALUES(?,?,?,?, ?,?,?,?,?)";	

	private static String deleteDescriptionSql = "DELETE FROM ReceiptDescription  "
			+ "WHERE  ReceiptId=:ReceiptId AND PosId=:PosId AND DescType=:DescType";

	private static String selectItemsSql = "SELECT ReceiptItem.* , product.VatRateId "
			+ "FROM ReceiptItem LEFT JOIN Product ON (ReceiptItem.productId = Product.productId) "
			+ "WHERE ReceiptItem.PosId = ? AND ReceiptItem.ReceiptId = ? ";
	
	/**
	 * Type 25 links are left out here because they are read separately below and reported as the
	 * OO fields, not as base receipts.
	 */
	private static String selectReceiptLinksQuery = "SELECT * FROM ReceiptToReceipt WHERE PosId= ? AND RecEiptId = ? AND Type NOT IN ( 25)";

	private static String deleteReceiptVatQuery = " DELETE FROM ReceiptVat WHERE ReceiptId = ? AND PosId= ? ";

	private static String selectReceiptTypeSql = "SELECT Type , IsActive FROM Receipt WHERE ReceiptId = :dReceiptId AND PosId = :dPosId ";

	static String insertReceiptToReceiptSql = " INSERT INTO ReceiptToReceipt  (ReceiptId,PosId,ReceiptId2,PosId2,Type) "
			+ "VALUES (?,?,?,?,?)";

	static String updateDocNrSql = "UPDATE Receipt SET DocNr = :docNr WHERE ReceiptId = :receiptId";

	/**
	 * Description types written here are read back by readReceiptInvoiceInfoById: 3, 4, 5, 6 and 7
	 * into AdditionalInfo and 1 into Comment. Changing a code on one side breaks the other.
	 */
	private static void writeDescriptionFields(DataRecord docData, 
							DbConnection3 session, ProductRef2 docId, ProductRef2 custId) throws DbException {

		if(docData.has("CarType") && docData.getString("CarType").length() > 0) {
			writeReceiptDescription(session, docId, custId, 7, docData.getString("CarType"), false, false );
		}
		
		if(docData.has("RegistrationNumber") && docData.getString("RegistrationNumber").length() > 0 ) {
			writeReceiptDescription(session, docId, custId, 3, docData.getString("RegistrationNumber"), false, false);
		}
	
		if(docData.has("Name") && docData.getString("Name").length() > 0 ) {
			writeReceiptDescription(session, docId, custId, 4, docData.getString("Name") , false, false);
		}
		
		if(docData.has("MeterInfo") && docData.getString("MeterInfo").length() > 0 ) {
			writeReceiptDescription(session, docId, custId, 5, docData.getString("MeterInfo"), false, false);
		}
		
		if(docData.has("Comment") && docData.getString("Comment").length() > 0 ) {
			writeReceiptDescription(session, docId, custId, 6, docData.getString("Comment"), false, false);
		}
	
		if(docData.has("Description") && docData.getString("Description").length() > 0) {
			writeReceiptDescription(session, docId, custId, 10, docData.getString("Description"), false, false);
		}
		
		if(docData.has("CommentOnReceipt") && docData.getString("CommentOnReceipt").length() > 0) {
			writeReceiptDescription(session, docId, custId, 1, docData.getString("CommentOnReceipt"), false, false);
		}
		if(docData.has("KitchenComment") && docData.getString("KitchenComment").length() > 0) {
			writeReceiptDescription(session, docId, custId, 18, docData.getString("KitchenComment"), false, false);
		}
		
		if(docData.has("AnswersOnFinish") && docData.getString("AnswersOnFinish").length() >= 0){
			writeReceiptDescription(session, docId, custId, 17, docData.getString("AnswersOnFinish"), false, false);
		}
		
		if(docData.has("LoyaltyTransactionId") && docData.getString("LoyaltyTransactionId").length() >= 0){
			writeReceiptDescription(session, docId, custId, 112, docData.getString("LoyaltyTransactionId"), false, false);
		}

		// This field and the next are written whenever the key is present, even with an empty
		// value, unlike the non-empty checks above.
		if(docData.has("ServiceRequestId") ){
			writeReceiptDescription(session, docId, custId, 49, docData.getString("ServiceRequestId"), false, false);
		}
		
		if(docData.has("CustomerCannotBeChanged")){
			writeReceiptDescription(session, docId, custId, 111, docData.getString("CustomerCannotBeChanged") , false, false);
		}
	}
	
	public static DataRecord readReceiptInvoiceInfoById(DbConnection3 session
			, ProductRef2 pInvoiceId, boolean linkedDocs, boolean qCloseSession ) throws Exception {

		try {
			DataMap resultMap = new DataMap();
			// [0] = PosId, [1] = ReceiptId
			int[] IdPosId = getActiveIdConverter().toIds(pInvoiceId);
			// One list of positional params, PosId first and ReceiptId second, is reused for the
			// receipt, link and item queries. All three must keep that placeholder order.
			ArrayList params = new ArrayList<>();
			params.add(DbConnectionFactory.param(1, IdPosId[0]));
			params.add(DbConnectionFactory.param(2, IdPosId[1]));

			DataRecord resultInvoice = DbConnectionFactory.queryRecord(session, selectReceiptWithLinksQuery, params, new ReceiptRowMapper(), "B\u0142\u0105d w funkcji TDbLibReceipt.receiptReadById", false );
			
			DataRecord paymentSchedule = PaymentScheduleWriter.read(session, resultInvoice.getRef("InvoiceId"), 1, false);
			// With no payment schedule, the form type defaults to 0 and the form id is looked up
			// for that type.
			if(paymentSchedule == null){
				resultMap.put("PaymentToDate", (Date)null);
				resultMap.put("PaymentFormType", Integer.valueOf(0));
				resultMap.put("PaymentFormId", PaymentFormDao.readIdByType(resultMap.getInteger("PaymentFormType"), session, false));
			}else{
				resultMap.put("PaymentToDate", paymentSchedule.getDate("PaymentToDate" ));
				resultMap.put("PaymentFormType", paymentSchedule.getInteger("PaymentFormType" ));
				resultMap.put("PaymentFormId", PaymentFormDao.readIdByType(resultMap.getInteger("PaymentFormType"), session, false));
			}

			resultMap.put("ExtType", resultInvoice.getInteger("ExtType"));
			resultMap.put("DiscountRoundupMethod", resultInvoice.getInteger("DiscountRoundupMethod"));
			resultMap.put("InvoiceId", resultInvoice.getRef("InvoiceId"));
			resultMap.put("TaxPayerId", resultInvoice.getRef("TaxPayerId"));
			resultMap.put("DocId", resultInvoice.getRef("InvoiceId"));
			resultMap.put("customerId", resultInvoice.getRef("CustomerId"));
			resultMap.put("operatorId", resultInvoice.getRef("operatorId"));
			resultMap.put("Date", resultInvoice.getDate("Date"));
			resultMap.put("DateTime", resultInvoice.getDate("Date"));
			resultMap.put("DocNumber", resultInvoice.getString("DocNumber"));
			resultMap.put("PosNumber", resultInvoice.getString("PosNumber"));
			resultMap.put("ShiftId", resultInvoice.getRef("ShiftId"));
			// DocCounter is the ReceiptId part of the id, not a separate counter column.
			resultMap.put("DocCounter", Integer.valueOf(IdPosId[1]));
			
			if(linkedDocs) {
				RecordCursor updSt = DbConnectionFactory.query(session, selectReceiptLinksQuery, params, new ReceiptLinkRowMapper(), false);
				DataList tablUslug = new DataList(ValueType.STRUCT);
	
				while(updSt.next()) {
					DataRecord newUs = updSt.getRecord();
					tablUslug.add(ReceiptDao.readReceipt(newUs.getRef("ReceiptId2"), false, session, false));
				}
				updSt.close();
				resultMap.put("BaseReceipt", tablUslug);
			}
			
			if(pInvoiceId != null && linkedDocs){
				int[] idPosId = IdentifierFactories.create().toIds(pInvoiceId);
				DocumentLink link = new DocumentLink();
				link.setPosId(idPosId[0]);
				link.setReceiptId(idPosId[1]);
				link.setType(25);
				// OO fields are set only when the type 25 link exists and both linked ids are
				// positive. Otherwise the keys are absent from the result.
				if(link.load(session, false) && link.getLinkedReceiptId() > 0 && link.getLinkedPosId() > 0){
					resultMap.put("OOid", IdentifierFactories.create().fromIds(link.getLinkedPosId(), link.getLinkedReceiptId()));
					ExternalReceipt loadExternalReceipt = ExternalReceipt.load(session, link.getLinkedPosId(), link.getLinkedReceiptId(), false);
					resultMap.put("OONumber", loadExternalReceipt.getNumber());
					resultMap.put("OOTotalBrutto", loadExternalReceipt.getTotalGross().toValue());
				}
			}
			
			resultMap.put("TotalDiscount", resultInvoice.getDecimal("TotalDiscount"));
			if( resultInvoice.has("ValueDiscount") ) {
				resultMap.put("ValueDiscount", resultInvoice.getDecimal("ValueDiscount"));
			}
			
			RecordCursor addVatSt = DbConnectionFactory.query(session, selectItemsSql, params, new ReceiptItemRowMapper(pInvoiceId, getActiveIdConverter(), session), false);
			DataList invoiceItems = new DataList(ValueType.STRUCT); 
			
			while(addVatSt.next()) {
				DataRecord currS = addVatSt.getRecord();
				invoiceItems.add(currS);
			}
			addVatSt.close();
			// DocItems is put only when at least one item exists, while InvoicePayments is always
			// put, possibly empty.
			if(invoiceItems.size() > 0){
				resultMap.put("DocItems", invoiceItems);	
			}
            
            RecordList paymentTable = readReceiptPaymentRows(pInvoiceId, session, false); 
            resultMap.put("InvoicePayments", paymentTable);

			String serviceRef = "";
			HashMap<Integer, String> memDesc = new HashMap<>();
            
            RecordList descs = readReceiptDescriptions(session, pInvoiceId, getActiveIdConverter(), false );
            for(int i =0;i<descs.size();i++){
            	DataRecord recDesc = (DataRecord) descs.get(i);
            	int descType = recDesc.getInteger("Type");
            	String desc = recDesc.getString("Description");
            	// If several descriptions share a Type, the later row overwrites the earlier one,
            	// so only one text per type is used.
            	memDesc.put(descType, desc);
            }
            
            resultMap.put("CustomerPrintData", PrintDataFormatter.customerPrintData(memDesc,false));
            resultMap.put("TaxPayerPrintData", PrintDataFormatter.taxPayerPrintData(memDesc,false));
            
            // A stored type 54 amount takes precedence. Only when it is missing or empty are the
            // payment rows summed, and an empty payment table gives zero.
            String paidInPos = memDesc.get(54);
            if(paidInPos != null && paidInPos.length() > 0){
                resultMap.put("PaidInPos", AmountFactory.of(paidInPos).toValue());
            }else{
            	// no stored amount: sum the payment rows
            	Amount resultPayment = AmountFactory.ZERO;
            	for(int i=0;i<paymentTable.size();i++){
            		DataRecord paytable = (DataRecord)paymentTable.get(i);
            		resultPayment = resultPayment.add(AmountFactory.of(paytable.getDecimal("Value")));
            	}
            	resultMap.put("PaidInPos",resultPayment.toValue());
            }
            
            String mainPaymentType = memDesc.get(55);
            if(mainPaymentType != null && mainPaymentType.length() > 0){
                // Integer.valueOf throws NumberFormatException on non-numeric text. Neither catch
                // below handles it, so it leaves the method unwrapped.
                resultMap.put("MainPaymentFormType", Integer.valueOf(mainPaymentType));
            }
            
            
            DataMap additionalField = new DataMap();
            String regNo = memDesc.get(3);
    		if (regNo != null && regNo.length() > 0) {
    			additionalField.put("RegistrationNumber", regNo);
    		}
    		String name = memDesc.get(4);
    		if (name != null && name.length() > 0) {
    			additionalField.put("Name", name);
    		}
    		
    		String meterInfo = memDesc.get(5);
    		if (meterInfo != null && meterInfo.length() > 0) {
    			additionalField.put("MeterInfo", meterInfo);
    		}
    		
    		String comment = memDesc.get(6);
    		if (comment != null && comment.length() > 0) {
    			additionalField.put("Comment", comment);
    		}
    		
    		String carType = memDesc.get(7);
    		if (carType != null && carType.length() > 0) {
    			additionalField.put("CarType", carType );
    		}
    		
    		String keyToOriginalReceipt = memDesc.get(48);
    		if (keyToOriginalReceipt != null && keyToOriginalReceipt.length() > 0) {
    			// Also parsed with Integer.valueOf, with the same unwrapped failure on non-numeric
    			// text.
    			additionalField.put("OriginalReceiptExtId", Integer.valueOf(keyToOriginalReceipt));
    		}
    		
    		String bank = memDesc.get(119);
    		if (bank != null && bank.length() > 0) {
    			resultMap.put("SklepBankNazwa", bank);
    		}
    		
    		String bankAccount = memDesc.get(120);
    		if (bankAccount != null && bankAccount.length() > 0) {
    			resultMap.put("SklepKontoBankowe", bankAccount );
    		}
    		resultMap.put("AdditionalInfo", additionalField);
    	    		
    		// Description type 1 is exposed at the top level as "Comment" and defaults to "". Type
    		// 6 goes to AdditionalInfo under the same key.
    		String commentDesc = memDesc.get(1);
    		if(commentDesc == null) {
    			commentDesc = "";
    		}
    		resultMap.put("Comment", commentDesc);
    		
    		
    		String groups = "";
    		groups = memDesc.get(125);
    		if(groups == null) {
    			groups = "";
    		}
    		resultMap.put("groupsGTU", groups);

    		
	        return resultMap;
		} catch (RecordException e2) {
			e2.printStackTrace();
			throw new DbException("TDbibDocument.readReceiptInvoiceInfoById ", e2);
		} catch (DbException e2) {
			e2.printStackTrace();
			throw new DbException("TDbibDocument.readReceiptInvoiceInfoById ", e2);
		}finally{
			if(qCloseSession){
				session.close();
			}
		}	
	} 
	
	
	public static RecordList readReceiptLinks(ProductRef2 pReceiptId, DbConnection3 session, IdentifierFactory act, int reusltTypeId, boolean byId,  boolean qCloseSession) throws DbException, RecordException {
		
		DataList theList = new DataList(ValueType.STRUCT); 

		ArrayList params = new ArrayList<>();
		int[] idPosId = act.toIds(pReceiptId);
		params.add(NamedQueryParams.param("aPosId", idPosId[0]));
		params.add(NamedQueryParams.param("aReceiptId", idPosId[1]));
		// A reusltTypeId of -1 or less means every link type. Otherwise the Type parameter and
		// filter are added together, and buildReceiptLinkSql must follow the same test.
		if(reusltTypeId > -1) {
			params.add(NamedQueryParams.param("Type", reusltTypeId));
		}

		String querry = buildReceiptLinkSql(reusltTypeId, byId);
		
		RecordCursor updSt = NamedQueryParams.query(session, querry, params, new ReceiptToReceiptRowMapper(act, byId), qCloseSession);

		while(updSt.next()) {
			DataRecord currS = updSt.getRecord();
			theList.add(currS);
		}
		updSt.close();
		
		return theList;
	}
	
	/**
	 * Left joins keep links whose receipt rows are missing. In that case DocNr, DocNr2, type1 and
	 * type2 come back null.
	 */
	private static String buildReceiptLinkSql(int reusltTypeId, boolean byId) {
		
		String querry = "SELECT RR.*, R1.DocNr as DocNr, R2.DocNr as DocNr2, R1.type as type1, R2.type as type2 FROM ReceiptToReceipt RR "
						+ " left join Receipt R1 on (RR.ReceiptId = R1.ReceiptId AND RR.PosId = R1.PosId) ";
		querry += " left join Receipt R2 on (RR.ReceiptId2 = R2.ReceiptId AND RR.PosId2 = R2.PosId) Where ";
		// byId: look the receipt up as the target side of the link
		if(byId) {
			querry += "RR.ReceiptId2=:aReceiptId AND RR.PosId2=:aPosId";
		} else {
			querry += "RR.ReceiptId=:aReceiptId AND RR.PosId=:aPosId";
		}
		if(reusltTypeId > -1) {
			querry += " AND RR.Type = :Type ";
		}
		
		return querry;
	}

	private static DataList readReceiptPaymentRows(ProductRef2 invoiceId, DbConnection3 session, boolean qCloseSession) throws DbException {
		try {
			DataList table = new DataList(ValueType.STRUCT); 
			DataRecord resultdata = null;
			String query = "Select * from ReceiptPayment where ReceiptId = :receiptId and PosId = :PosId";
			ArrayList parameter = new ArrayList<>();
			// Ids come from IdentifierFactories.create(), not from the active converter, with [0]
			// PosId and [1] ReceiptId.
			int[]idPosId = IdentifierFactories.create().toIds(invoiceId);
			parameter.add(NamedQueryParams.param("receiptId", idPosId[1]));
			parameter.add(NamedQueryParams.param("PosId", idPosId[0] ));
			RecordCursor data = NamedQueryParams.query(session, query, parameter , (QueryOptions) null, false);
			
			while (data.next()) {
				resultdata = data.getRecord(); 
				table.add(resultdata);
			}
			data.close();
			return table;
		} catch (RecordException e) {
			throw new DbException(e.getMessage(),e);
		}finally{
			// The session is closed only on request and only when present. The caller passes false
			// so it can keep using the session.
			if(qCloseSession && session != null){
				session.close();
			}
		}
		
	}
	
	
	private static void resetPrinterNumber(ProductRef2 recId, DbConnection3 session, boolean qCloseSession) throws DbException, RecordException {
		
		int[] idPosId = getActiveIdConverter().toIds(recId);
		ArrayList params = new ArrayList<>();
		// Order here is ReceiptId, then PosId, which is the reverse of the read queries.
		params.add(DbConnectionFactory.param(1, idPosId[1]));
		params.add(DbConnectionFactory.param(2, idPosId[0]));
		
		DbConnectionFactory.execute(session, buildPrinterNumberResetSql(), params, "", qCloseSession);	
	}
	
	public static String documentNumberFor(DbConnection3 session, DocumentFormulaType type, boolean qCloseSession) throws DbException {
		return documentNumberFormat(session, type, 0, qCloseSession);
	}

	public static String documentNumberFormat(DbConnection3 session, DocumentFormulaType type, int cType, boolean qCloseSession) throws DbException {

		String format = "";
		String typeName = "";
		try {
			try {
				typeName = documentTypeNameFor(type, cType);
				format = DocumentNumberFormats.read(session, "config", "DocFormatNumber", typeName, false);
			} catch (DbException e) {
				// no stored format; the default below is used
				format = "";
			} catch (RecordException e) {
				format = "";
			}

			// Any failure reading the stored format is swallowed above and treated as "no format",
			// so a database error falls through to the built-in default.
			if(format.length() == 0) {
				switch(type) {
				case RECEIPTREFUND: { format = "ZWPAR/\\r/\\N"; } break;
				case INVOICEFORRECEIPT: { 
						format = "FVKL/\\r/\\N"; 
						// The variant with the \B prefix applies only when cType equals the
						// rrkFakturaDoParagonuZNIP code. documentNumberFor passes 0, so it always
						// gets the plain format.
						if(cType == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getCode()) {
							format = "\\BFVKLN/\\r/\\N";
						}
					}
					break;
				case FORMULA: { format = "REC/\\r/\\N"; } break;
				case FORMULA_CORRECTION: { format = "REC/\\r/\\N"; } break;
				case NON_CANCEL_RECEIPT:
				case CANCEL_RECEIPT: { format = "DF/PAR/\\r\\M\\D/\\N/\\k"; } break;
				case PAY_OUT:
				case SAFE_PAY_OUT:
				case SAFE_CLOSE:
				case SAFE_INVENTORY:
				case SAFE_RELEASE: 
					{ format = "WYP/\\r\\M\\D/\\N/\\k";
					} break;
				case PAY_IN:
				case SAFE_PAY_IN:
				case SAFE_ACCEPTATION: 
				case SAFE_OPEN: 
					{ format = "WPL/\\r\\M\\D/\\N/\\k";
					} break;
				case DOCUMENT_ON_OPEN: { format = "OTWKAS/\\r/\\N/\\k"; } break;
				case DOCUMENT_ON_CLOSE: { format = "ZMKAS/\\r/\\N/\\k"; } break;
				case RECEIPTREFUNDINVOICE: { 
					format = "FVK/\\r/\\N"; 
					if(cType == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getCode()) {
						format = "\\BKOFVKLN/\\r/\\N";
					}
				} break;
				case NOTAOBCIAZENIOWA: { format = "SP_WIN/\\r/\\N/\\k"; } break; 
				case WYDANIE_PREZENTU: { format = "WP_LOJAL/\\r/\\N/\\k"; } break; 
				case PRZYJECIE_ZUZYTYCH_OPAKOWAN: { format = "ZW_LOJAL/\\r/\\N/\\k"; } break; 
				case RECEIPTEXTERNALRELEASE:
					{ format = "WZPAR\\r\\M\\D/\\N/\\k";} break; 
				case EXTERNALRELEASE: { format = "WZ\\r\\M\\D/\\N/\\k"; } break; 
				case DOMESTIC_RELEASE: { format = "RW\\r\\M\\D/\\N/\\k"; } break; 
				case STAN_STACJI: { format = "ST_ST/\\r/\\N"; } break;
				case Faktura_Fiskalna: { format = "FVP/\\r/\\N"; }break;
				case Faktura_Fiskalna_Korekta: { format = "FKVP/\\r/\\N"; }break;
				case ZAMROZENIE_REMANENTU: { format = "INW_MOB/\\r/\\N"; }break;
				case OBROT_OPAKOWANIAMI: { format = "OPAK/FK/\\r/\\N"; } break;
				case KP: { 
					format = "KP/\\r\\M\\D/\\N"; 
				} break;
				default:
					break;
				}

				// store the default so it can be edited in the configuration
				if(format.length() > 0) {
					DocumentNumberFormats.write(session, "config", "DocFormatNumber", typeName, format);
				}
			}
		} finally {
			if(qCloseSession) {
				session.close();
			}
		}

		// The "/SF" suffix is added after the stored or default format is resolved, so it is never
		// written to the configuration. A stored format that already ends in "/SF" would get it
		// twice for the safe types.
		switch(type) {

		case SAFE_OPEN: 
		case SAFE_CLOSE: 
		case SAFE_PAY_IN: 
		case SAFE_PAY_OUT:
		case SAFE_ACCEPTATION:
		case SAFE_RELEASE:
		case SAFE_INVENTORY:
			format += "/SF";
			break;
		default:
			break;
		}

		return format;
	}
	
	
	public static String updateDocNrAndCounter(DbConnection3 session, DocumentFormulaType docType, int dtSubType, int aCounter, ProductRef2 aRef, DatePeriod aDatePeriod, boolean qCloseSession) throws DbException {

		try {
			// False keeps the session open, because this method still needs it to read the POS and
			// run the update.
			String docFormat = documentNumberFormat(session, docType, dtSubType, false );	
			int[] idPosId = getActiveIdConverter().toIds(aRef);
			
			DataRecord posData = PosDbOperator.readPos(session, getActiveIdConverter().fromId(idPosId[0]), getActiveIdConverter(), false);
			Integer posNumber = posData.getInteger("Number");
			String docNr = "";
			// With an empty format, docNr stays "" and the update below still runs, clearing the
			// stored number while setting the counter.
			if(docFormat.length() != 0) {
				FormatOptions text = TextFormatter.createOptions();
				text.setCounter(aCounter);
				text.setDocCounter(aCounter);
				
				text.setPeriod(aDatePeriod);
				text.setPosNumber(posNumber);
				text.setReceiptId(idPosId[1]);
				// The extra counter is set only once cachedId holds a value. Until then the
				// formatter uses whatever it has by default.
				if(cachedId != null){
					text.setExtraCounter(cachedId.intValue());
				}
				docNr = TextFormatter.format(docFormat, text);
			}

			
			// Positional order is docNr, counter, PosId, ReceiptId. It must match the placeholders
			// of the statement built below.
			ArrayList params = new ArrayList<>();
			params.add(DbConnectionFactory.param(1, docNr));
			params.add(DbConnectionFactory.param(2, aCounter));
			params.add(DbConnectionFactory.param(3, idPosId[0]));
			params.add(DbConnectionFactory.param(4, idPosId[1]));

			String qwery = buildDocNrUpdateSql();			
			DbConnectionFactory.execute(session, qwery, params, "", false);
			
			return docNr;
		} catch (RecordException e) {
			throw new DbException("TDbLibDocument:updateDocNrAndCounter", e);
		} catch (DbException e) {
			throw new DbException("TDbLibDocument:updateDocNrAndCounter", e);
		}finally {
			if(qCloseSession) {
				session.close();
			}
		}
	}

	/**
	 * The document-level value wins. Otherwise the first item carrying a non-null value is used,
	 * and 0 is returned when none has one or a RecordException occurs.
	 */
	private static int getDiscountRoundupMethod(DataRecord document){
		try {
			if (document.has("DiscountRoundupMethod") && document.getInteger("DiscountRoundupMethod") != null) {
				return document.getInteger("DiscountRoundupMethod");
			} else if (document.has("DocItems") && document.getList("DocItems") != null){
				// fall back to the first item that carries the method
				RecordList items = document.getList("DocItems");
				for(int i = 0; i < items.size(); i++){
					DataRecord item = (DataRecord)items.get(i);
					if(item.has("DiscountRoundupMethod") && item.getInteger("DiscountRoundupMethod") != null){
						return item.getInteger("DiscountRoundupMethod");
					}
				}
			}
		} catch (RecordException re) {
			re.printStackTrace();
		}
		return 0;			
	}
	
}
