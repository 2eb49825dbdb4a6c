/*
 * Reads documents of one type from the Dok table, together with their attached texts, payments,
 * items and linked documents, into DataMap records. It also builds cursors that list such
 * documents over a date range. readReceipt assembles one receipt from many helper lookups that all
 * share one session. readReceiptInvoiceInfo wraps that receipt with invoice fields. The list
 * queries combine SQL from the private builders with a positional parameter list, and the
 * parameters must be added in the same order as the placeholders the builders append. The
 * single-document readers close the connection in finally only when manageSession is true, and
 * they pass false to every nested call.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.ReceiptCustomerQueries;
import unnamed.ReceiptExtras;
import unnamed.TextDocQueries;
import unnamed.DatabaseException;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.RecordCursor;
import unnamed.RecordUtils;
import unnamed.RecordException;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.ValueType;
import unnamed.RecordList;
import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import unnamed.ConfigException3;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;

/**
 * Holds only static helpers and no instance state, so its methods can be called in any order while
 * the passed connection is open.
 */
class ReceiptDocuments {

	/**
	 * Selects the document id, DataDod and the Numer of the linked Kasa row for one DokId. Both
	 * joins are LEFT, so a document without a DokKasa link still yields a row, with a null Numer.
	 * readReceiptInvoiceInfo binds the receipt id as the single parameter.
	 */
	private static String buildDocHeaderSql() {
		return "SELECT Dok.DokId,DataDod,Kasa.Numer FROM Dok " +
		"LEFT JOIN DokKasa on Dok.DokId=DokKasa.DokId " +
		"LEFT JOIN Kasa ON DokKasa.KasaId = Kasa.KasaId " +
		" " +
		"WHERE Dok.DokId= ?";
	}

	
	/**
	 * Single-parameter query for the KontrId linked to a document in DokKontr;
	 * readReceiptInvoiceInfo maps the row with CustomerIdMapper.
	 */
	private static String buildCustomerIdSql() {
		return " SELECT KontrId FROM DokKontr WHERE DokId= ? ";
	}
	
	/**
	 * List query used when a filter text is given. It starts from TekstDok rows of meaning 33,
	 * left-joins each to its Dok and DokKasa rows, and exposes the Dok columns under the alias
	 * zap2. The type is inlined into the SQL, and the string ends inside a WHERE clause so that
	 * buildReceiptListSql can append further conditions with "and".
	 */
	private static String buildDocTextSql(int doctype) {

		String sql=""; 

		sql= 
			
			"Select  tekst,dokkasa.kasaid "

			+",zap2.dokid as dokid,zap2.datadod as datadod,zap2.param3 as param3,zap2.nrdok as nrdok,zap2.razem as razem,zap2.aktywny as aktywny, zap2.typdok as typdok from"
			+"  (select zap1.tekst as tekst,dok.dokid as dokid,datadod as datadod,param3 as param3,dok.nrdok as nrdok,dok.razem as razem,dok.aktywny as aktywny, dok.typdok as typdok from"
			+"  (select dokid,tekst from tekstdok where znaczenie=33 ) as zap1"
			+"  left join dok  on dok.dokid =zap1.dokid) as zap2"
			+"  left join dokkasa on dokkasa.dokid=zap2.dokid " 
			+" where typdok=" + doctype +"  and aktywny=1";
		return sql;
	}

	/**
	 * Default list query: one row per DokKasa link joined to its Dok, limited to the given type
	 * and to active documents. Like the text variant, it ends inside a WHERE clause that later
	 * conditions extend with "and".
	 */
	private static String buildDocKasaSql(int doctype) {

		String sql="";
		sql=" select zap1.kasaid as kasaid,dok.dokid as dokid,dok.datadod,dok.param3,dok.nrdok,dok.razem,dok.aktywny from "
			+"(  select dokid as dokid,kasaid as kasaid from dokkasa  "
			+") as zap1  "
			+"left join dok on dok.dokid=zap1.dokid where typdok= " + doctype + " and aktywny=1 " ;
		
		return sql;

	}
	
	/**
	 * Composes the list SQL whose placeholders queryReceiptList fills in the same order: three for
	 * the lower bound, three for the upper bound, then one for the document id. A bound compares
	 * the day first and uses param3 only on the boundary day. A row on the lower bound's day
	 * passes only if its param3 is at least the bound's seconds, while any later day passes
	 * whatever its param3.
	 */
	private static String buildReceiptListSql(int doctype, DatePeriod dateFrom, DatePeriod dateTo, String resultLimit, String filterText,Integer cashId) {
		
		String sql=buildDocKasaSql(doctype);

		// A filter text replaces the whole base query, so every later clause that names dokid
		// switches its alias from dok to zap2.
		if(filterText!=null) sql=buildDocTextSql(doctype);
		
		if( (dateFrom!=null)&&(dateTo!=null)) sql+="   and (    (datadod>? or (datadod=? and param3>=?))"
			+"    and    (datadod<? or (datadod=? and param3<=?))    ) ";
		if( (dateFrom!=null)&&(dateTo==null)) sql+=" and (datadod>? or (datadod=? and param3>=?))";
		if( (dateFrom==null)&&(dateTo!=null)) sql+=" and (datadod<? or (datadod=? and param3<=?)) ";
		// A non-null resultLimit is bound as an integer document id, so the list narrows to that
		// one document.
		if(resultLimit!=null) sql+=" and "+(filterText!=null?"zap2":"dok")+".dokid=? ";
		
		// The cash id is written into the SQL text instead of being bound, so it adds no
		// placeholder and queryReceiptList adds no parameter for it.
		if(cashId!=null)sql+=" and "+(filterText!=null?"zap2":"dok")+".dokid in (select dk.dokid from DokKasa dk where dk.kasaid = "+Integer.toString(cashId)+") ";
		
		// desc applies only to param3; datadod still sorts ascending.
		sql+=" order by datadod,param3 desc ";
		
		return sql;
	}
	
	/**
	 * Applies the same bound logic as the list query, but on dok.data and inside a subquery. The
	 * subquery result is then joined to DokKasa and Kasa so that each row carries the POS number.
	 * queryReceiptsByDate supplies the matching zero, three or six parameters.
	 */
	private static String buildDocDateSql(int doctype, DatePeriod dateFrom, DatePeriod dateTo) {
		
		String sql="select zap1.* ,kasa.numer from ("
			+"select Dok.dokid, Dok.TypDok ,Dok.Razem,Dok.NrDok, Dok.data, Dok.param3 from dok where dok.typdok= "+ doctype  +" AND Aktywny =1";
		
		if( (dateFrom!=null)&&(dateTo!=null)) sql+="   and (    (dok.data>? or (dok.data=? and dok.param3>=?))" 
			+"    and    (dok.data<? or (dok.data=? and dok.param3<=?))    ) ";
		if( (dateFrom!=null)&&(dateTo==null)) sql+=" and (dok.data>? or (dok.data=? and dok.param3>=?))";
		if( (dateFrom==null)&&(dateTo!=null)) sql+=" and (dok.data<? or (dok.data=? and dok.param3<=?)) ";
	
		sql+=") as zap1 left join  dokkasa on zap1.dokid=dokkasa.dokid left join kasa on dokkasa.kasaid=kasa.kasaid order by zap1.data,zap1.param3 ";
		
		return sql;	
	}
	
	/**
	 * Inlines the text meaning and binds the document id, returning every TekstDok column of that
	 * meaning for one document.
	 */
	private static String buildDocTekstSql(int znaczenieTekstDok) {
		return "SELECT * FROM TekstDok WHERE Znaczenie = "+ znaczenieTekstDok +" AND DokId = ?";
		}

	/**
	 * Assembles one receipt as a DataMap: header fields and totals, loyalty card and coupon texts,
	 * customer, bill info, payments grouped into CurrencyInfo, items, and optional invoice,
	 * refund, kitchen order and car entries. Every helper gets manageSession false so the one
	 * session serves them all; it is closed in finally only when this call's flag is true.
	 * DbException, NumberFormatException and RecordException are rethrown as DatabaseException.
	 */
	static DataRecord readReceipt(ProductRef2 receiptRef, IdentifierFactory dmm, DbConnection3 session, boolean manageSession) throws DatabaseException {
	
		
		try {
			
			ProductRef2 dokRef = receiptRef;
			
			DataRecord header = DocumentHeaders.loadHeaderById(dmm.toId(receiptRef),session,false);
			
			DataRecord cardInfo = ReceiptExtras.loadCardText(dokRef, session, dmm, false);
			DataRecord couponInfo = ReceiptExtras.loadCouponText(dokRef, session, dmm, false);

			DataRecord customerRecord = ReceiptCustomerQueries.loadCustomer(dmm.toId(receiptRef),session,false);
			
			
			DataMap receipt = new DataMap();

			if(header!=null) {
				receipt.put("DocNumber", header.getString("NrDok"));  // созданный номер счета
			}else {
				receipt.put("DocNumber", "");  // созданный номер счета
			}
			
			// CustomerId is set only when loadCustomer returns a record; otherwise the key is left
			// out of the map.
			if(customerRecord!=null)
				receipt.put("CustomerId", dmm.createIntIdentifier(customerRecord.getInteger("KontrId")));  // КОД КЛИЕНТА  
	
			receipt.put("DocId", dmm.createIntIdentifier(header.getInteger("DokId")));                 // ID, номер в БД
			receipt.put("DateTime", header.getDate("Data"));			   // датаcвремя 
			receipt.put("DocCounter", header.getInteger("KolejnyWDniu"));             // порядковый номер, сквозной в день оперирования
			
			receipt.put("OperatorId", dmm.createIntIdentifier(header.getInteger("uzId").intValue()));                 // номер оперирующего в БД
			
			
			// The card text holds the card code, optionally followed by ';' and a customer code.
			// Without the second part, the card code also serves as the customer code: "123;456"
			// gives 123 and 456, while "123" gives 123 for both.
			if(cardInfo!=null) {
				String kodKartyRabatowej = cardInfo.getString("tekst");
				
				
				
				String cardCode = "";
				String customerCode = "";
		
				// tekst: kod karty[;kod klienta]
				String[] splitedArray = kodKartyRabatowej.split("[;]");
				
				cardCode = splitedArray[0];
				if(splitedArray.length>1){
					customerCode = splitedArray[1];	
				} else {
					customerCode = cardCode;
				}

				
				receipt.put("CustomerCardCode", cardCode); 
				receipt.put("CustomerCode", customerCode);
		
			}
			
			
			

			// The coupon list is stored even when no coupon text exists, so
			// AdditionalLoyaltyCoupon is present but empty in that case. Otherwise each
			// ';'-separated part of the text becomes one entry, in order.
			DataList listAdiCoupon=new DataList(ValueType.STRING);
			
			if(couponInfo!=null) {
			
				String[] tabCoupons = couponInfo.getString("tekst").split(";"); 
			
				for(int s=0;s<tabCoupons.length;s++)
				{
					listAdiCoupon.add(tabCoupons[s]);
				}
			}
			
			
			
			receipt.put("AdditionalLoyaltyCoupon",listAdiCoupon);
			
			receipt.put("PostalCode", (String)null);				  

			receipt.put("TotalDiscount", header.getDecimal("kwota3"));               // общая скидка
			receipt.put("TotalBrutto", header.getDecimal("razem"));                  // всего брутто (с НДС)
			receipt.put("TotalNetto", header.getDecimal("netto"));                   // всего нетто (без НДС)
			receipt.put("TotalVat", header.getDecimal("Podatek"));                   // сумма НДС для счета
			receipt.put("DepositSold", header.getDecimal("kwota1"));			               // сумма, на кот продана тара
			receipt.put("DepositReturned", header.getDecimal("kwota2"));		               // сумма, на кот возвращена тара
			// TotalToPay reads razem, the same column used for TotalBrutto.
			receipt.put("TotalToPay", header.getDecimal("razem"));                   // сколько следует заплатить

		
			// The map has not held these keys before this point, so each check passes and the key
			// is stored with an explicit null value.
			if(receipt.isMissing("TotalBill")){receipt.put("TotalBill", (BigDecimal) null);}

			// без предоплаты
			if(receipt.isMissing("TotalPrepaid")){receipt.put("TotalPrepaid", (BigDecimal) null);}
			
			if(receipt.isMissing("VatRateInfo")){
				receipt.put("VatRateInfo", (RecordList)null);
			}
			
			receipt.put("BillInfo", BillWriter.readBillInfo(dokRef, session, dmm,false));
			
			// Payment texts are grouped by a five-field key, and the paid and change amounts of
			// texts that share a key are summed. For example, two texts with key "A;3;7;4.25;0"
			// paying 10 and 5 leave 15 paid under that key.
			HashMap<String,BigDecimal> paidAmounts=new HashMap<String,BigDecimal>();
			HashMap<String,BigDecimal> changeAmounts=new HashMap<String,BigDecimal>();
			DataList CurrencyInfo = new DataList(ValueType.STRUCT);
			RecordCursor RecordsRCE = ReceiptExtras.loadPaymentTexts(dokRef, session, dmm, false);
			BigDecimal incomeValue; 
			String key;
			while (RecordsRCE.next()) {
				DataRecord recRCE = ReceiptExtras.parsePaymentText(RecordsRCE.getRecord().getString("tekst"));
				// klucz: kodWaluty;idFormyPlatnosci;idWaluty;przelicznik;czydomyslna
				key=recRCE.getString("kodWaluty")+";"+recRCE.getString("idFormyPlatnosci")
					+";"+recRCE.getString("idWaluty")+";"+recRCE.getString("przelicznik")+";"
					+recRCE.getString("czydomyslna");
				
				
				Amount amount1 = AmountFactory.parse(recRCE.getString("wplataWrzeczywistej"));
				Amount amount2 = AmountFactory.parse(recRCE.getString("resztaWrzeczywistej"));
					// Every iteration writes its key into both maps, so paidAmounts and
					// changeAmounts always end with the same key set.
					if(paidAmounts.get(key)==null) {
						paidAmounts.put(key, amount1.toBigDecimal());
					} else {
						incomeValue= paidAmounts.get(key);
						paidAmounts.put(key, incomeValue.add(amount1.toBigDecimal()));
					}
					if(changeAmounts.get(key)==null) {
						changeAmounts.put(key, amount2.toBigDecimal());
					} else {
						incomeValue= changeAmounts.get(key);
						changeAmounts.put(key, incomeValue.add(amount2.toBigDecimal()));
					}
			}
			RecordsRCE.close();
			
			
			Set paidSet = paidAmounts.keySet();
			Set<String> changeSet = changeAmounts.keySet();

			Iterator iterator = paidSet.iterator();

			// totalSet is the union of both key sets; because the maps share their keys, it equals
			// either one of them.
			Set<String> totalSet = new HashSet<String>(); 
			while (iterator.hasNext()) {
				totalSet.add((String)iterator.next());
			}
			for(String s:changeSet) { 
				totalSet.add(s); 
			}
			
			// base collects every key whose fifth field is "1": their summed paid and change
			// amounts, plus one PaymentForms entry per key. It is appended to CurrencyInfo after
			// all the other currencies.
			DataMap base = new DataMap();
			BigDecimal internationalAmount=BigDecimal.ZERO;
			BigDecimal changeInBase=BigDecimal.ZERO;
			String localId=null;
			
			DataList localFormInfoList = new DataList(ValueType.STRUCT);
			for(String s:totalSet){
				
				// waluta domyslna
				if(s.split(";")[4].equals("1")){
					// When several keys are marked default, the last one iterated sets localId,
					// and HashSet iteration order is unspecified.
					localId=s.split(";")[2];
					
					if(paidAmounts.get(s)!=null){
						internationalAmount=internationalAmount.add(paidAmounts.get(s));
					}
					if(changeAmounts.get(s)!=null){
						changeInBase=changeInBase.add(changeAmounts.get(s));
					}
					
					DataMap localAmountInfo = new DataMap();
					
					localAmountInfo.put("Description", "");
					localAmountInfo.put("valueInCurrency",paidAmounts.get(s)); 
					// Value converts the paid sum using the key's fourth field as a multiplier, so
					// 10 paid at 4.25 gives 42.50; change is converted the same way.
					localAmountInfo.put("Value",paidAmounts.get(s).multiply(new BigDecimal(s.split(";")[3]))); 
					localAmountInfo.put("changeInCurrency",changeAmounts.get(s)); 
					localAmountInfo.put("change",changeAmounts.get(s).multiply(new BigDecimal(s.split(";")[3]))); 

					// The second key field is parsed as the payment form id, so a non-numeric
					// value raises NumberFormatException, which the catch below wraps.
					localAmountInfo.put("PaymentForm",PaymentFormQueries.loadPaymentFormById(Integer.parseInt(s.split(";")[1]), session, false)); 
					
					localFormInfoList.add(localAmountInfo);
					
				} else {
					// A non-default key becomes its own CurrencyInfo entry. The entry holds the
					// currency loaded by the key's third field, the rate from the fourth field,
					// totals in both units, and a one-element PaymentForms list for the form id in
					// the second field.
					DataMap currencyInfo = new DataMap();
					currencyInfo.put("Currency", PcmCurrencyQueries.loadCurrencyById(Integer.parseInt(s.split(";")[2]), session, false));
					currencyInfo.put("Total", paidAmounts.get(s).multiply(new BigDecimal(s.split(";")[3]))); 
					currencyInfo.put("TotalInCurrency", paidAmounts.get(s));
					currencyInfo.put("CurrencyRate", new BigDecimal(s.split(";")[3]));
					currencyInfo.put("changeInCurrency",changeAmounts.get(s)); 
					currencyInfo.put("change",changeAmounts.get(s).multiply(new BigDecimal(s.split(";")[3]))); 
					DataList PaymentFormsList = new DataList(ValueType.STRUCT); 
					DataMap paymentInfo = new DataMap();
					paymentInfo.put("Description", "");
					paymentInfo.put("valueInCurrency",paidAmounts.get(s)); 
					paymentInfo.put("Value",paidAmounts.get(s).multiply(new BigDecimal(s.split(";")[3]))); 
					paymentInfo.put("changeInCurrency",changeAmounts.get(s)); 
					paymentInfo.put("change",changeAmounts.get(s).multiply(new BigDecimal(s.split(";")[3]))); 
					paymentInfo.put("PaymentForm",PaymentFormQueries.loadPaymentFormById(Integer.parseInt(s.split(";")[1]), session, false));
					PaymentFormsList.add(paymentInfo);
					currencyInfo.put("PaymentForms", PaymentFormsList);
					
					CurrencyInfo.add(currencyInfo);
				}
			}
			// The default currency is the one named by a default key. When no payment text was
			// marked default, it is whatever loadCurrencyByMeaning returns.
			DataRecord currencyDefaultInfo=null;
			if (localId!=null){
				currencyDefaultInfo= PcmCurrencyQueries.loadCurrencyById(Integer.parseInt(localId), session, false);
			} else{
				currencyDefaultInfo= PcmCurrencyQueries.loadCurrencyByMeaning(session, false);
			}
			
			base.put("Currency", currencyDefaultInfo);
			// Total and TotalInCurrency both hold the same unconverted sum of the default keys'
			// payments; only the per-form entries were multiplied by their rate.
			base.put("Total",internationalAmount); 
			base.put("TotalInCurrency",internationalAmount); 
			base.put("CurrencyRate", currencyDefaultInfo.getDecimal("Rate"));
			base.put("changeInCurrency",changeInBase); 
			base.put("change",changeInBase); 
			base.put("PaymentForms",localFormInfoList);				
			CurrencyInfo.add(base);
			

			receipt.put("CurrencyInfo", CurrencyInfo);
			receipt.put("SystemNumber",  dmm.toId(receiptRef));
			
			DataList itemList = new DataList(ValueType.STRUCT);
			RecordCursor docItems = DocumentItemDao.loadItems(dokRef, session, dmm, false);
			while(docItems.next()){
				itemList.add(docItems.getRecord());
			}
			docItems.close();
	
			
			receipt.put("DocItems", itemList);
			// InvoiceInfo is set only when a text of meaning 22 exists and the document it
			// references is still active, as checked in readInvoiceInfo.
			DataRecord invoiceInfo = readInvoiceInfo( session, receiptRef, 22,false);
			if(invoiceInfo!=null){
				receipt.put("InvoiceInfo", invoiceInfo);
			}
			// RefundInfo is added only for a non-empty list; readRefundInfo returns an empty list
			// when nothing links back and null after a RecordException.
			RecordList refundInfo = readRefundInfo(session,receiptRef,23,false);
			if(refundInfo!=null)
				if(refundInfo.size()>0)
					receipt.put("RefundInfo",refundInfo);
			
			// The remaining entries come from document texts and are added only when present and
			// non-empty: meaning 82 for KitchenOrderNumber, then 10, 11, 12, 9 and 8 for the car
			// fields in the order written.
			String kitchenOrderNumber = readKitchenOrderNumber(header.getInteger("DokId"),session,false);
			if(kitchenOrderNumber!=null)
				receipt.put("KitchenOrderNumber", kitchenOrderNumber);
			String carType = CarDataWriter.readDocText(session, dmm.toId(receiptRef),10, false);
			if(carType!=null)
				if(carType.length()>0)
					receipt.put("CarType", carType);
			String carLicensePlate = CarDataWriter.readDocText(session, dmm.toId(receiptRef),11, false);
			if(carLicensePlate!=null)
				if(carLicensePlate.length()>0)
					receipt.put("CarLicensePlate", carLicensePlate);
			String carDriverName = CarDataWriter.readDocText(session, dmm.toId(receiptRef),12, false);
			if(carDriverName!=null)
				if(carDriverName.length()>0)
					receipt.put("CarDriverName", carDriverName);
			String carMileage = CarDataWriter.readDocText(session, dmm.toId(receiptRef),9, false);
			if(carMileage!=null)
				if(carMileage.length()>0)
					receipt.put("Mileage", carMileage);
			String carPetrolComment = CarDataWriter.readDocText(session, dmm.toId(receiptRef),8, false);
			if(carPetrolComment!=null)
				if(carPetrolComment.length()>0)
					receipt.put("PetrolComment", carPetrolComment);
			return receipt;
		} catch (DbException ex) {
			throw new DatabaseException("readReceiptList "+ex.getMessage(), ex);
		} catch (NumberFormatException ex) {
			throw new DatabaseException("readReceiptList ", ex);
		} catch (RecordException ex) {
			throw new DatabaseException("readReceiptList ", ex);
		} finally {
			if (manageSession) session.close();
		}
	}
	
	/**
	 * Returns an open cursor over documents of one type, optionally bounded by date and time and
	 * narrowed to one document id, one cash register or a filter text. Parameters are appended
	 * with a running index i, in exactly the order buildReceiptListSql emits its placeholders. A
	 * new clause there needs its parameter added here at the same position.
	 */
	static RecordCursor queryReceiptList(int doctype, DatePeriod dateFrom, DatePeriod dateTo, String resultLimit, String filterText, Integer cashidFilter,DbConnection3 dbConnection, boolean manageSession) throws DatabaseException {
		String customerId = null;
		// An empty pattern filters nothing, as null does.
		resultLimit = resultLimit == null || resultLimit.isEmpty() ? null : resultLimit;
		filterText = filterText == null || filterText.isEmpty() ? null : filterText;
		
		try {
			ArrayList params = new ArrayList();
			
			
			int i=0;
			
			// Each bound splits into a day, truncated by formatting and reparsing as yyyyMMdd, and
			// seconds since midnight compared with param3. For example, 14:30:15 gives
			// 14*3600+30*60+15 = 52215. The day is bound twice because the SQL compares it with
			// both > and =.
			if( (dateFrom!=null)&&(dateTo!=null)) {
			
				DatePeriod periodFrom=DateUtils.parse("yyyyMMdd", dateFrom.format("yyyyMMdd"));
				DatePeriod periodTo=DateUtils.parse("yyyyMMdd", dateTo.format("yyyyMMdd"));
				
				Integer parma3from = new Integer(dateFrom.getHour() * 3600 + dateFrom.getMinute() * 60 + dateFrom.getSecond());
				Integer parma3to = new Integer(dateTo.getHour() * 3600 + dateTo.getMinute() * 60 +dateTo.getSecond());

				params.add(DbConnectionFactory.param(++i, periodFrom)); 
				params.add(DbConnectionFactory.param(++i, periodFrom)); 
				params.add(DbConnectionFactory.param(++i, parma3from));
				
				params.add(DbConnectionFactory.param(++i, periodTo)); 
				params.add(DbConnectionFactory.param(++i, periodTo)); 
				params.add(DbConnectionFactory.param(++i, parma3to));
			}

			
			if( (dateFrom!=null)&&(dateTo==null)) { 
				
				DatePeriod periodFrom=DateUtils.parse("yyyyMMdd", dateFrom.format("yyyyMMdd"));		
				Integer parma3from = new Integer(dateFrom.getHour() * 3600 + dateFrom.getMinute() * 60 + dateFrom.getSecond());
				
				params.add(DbConnectionFactory.param(++i, periodFrom));
				params.add(DbConnectionFactory.param(++i, periodFrom)); 
				params.add(DbConnectionFactory.param(++i, parma3from));
				
			}
			
			if( (dateFrom==null)&&(dateTo!=null)) { 
				
				DatePeriod periodTo=DateUtils.parse("yyyyMMdd", dateTo.format("yyyyMMdd"));
				Integer parma3to = new Integer(dateTo.getHour() * 3600 + dateTo.getMinute() * 60 +dateTo.getSecond());

				
				params.add(DbConnectionFactory.param(++i, periodTo));
				params.add(DbConnectionFactory.param(++i, periodTo)); 
				params.add(DbConnectionFactory.param(++i, parma3to));
			}

			if (resultLimit != null) {
				// parseInt throws NumberFormatException for a non-numeric value; none of the catch
				// clauses here handles it, so it reaches the caller unwrapped.
				params.add(DbConnectionFactory.param(++i, Integer.parseInt(resultLimit))); // idDok
			}
			
	    	// Loads every Kasa row into a map from kasaid to numer before the main query runs. The
	    	// map is passed to ReceiptRowMapper together with the identifier factory.
	    	RecordCursor cursor = DbConnectionFactory.query(dbConnection,
					"select kasaid,numer from kasa ", 
					DbConnectionFactory.newParams(),
					new KasaNumberMapper(), false);
					HashMap<Integer, Integer> cashIdPaths=new HashMap<Integer, Integer>();
					while (cursor.next()) {
						DataRecord rec = cursor.getRecord();
						Integer cashid=rec.getInteger("kasaid");
					cashIdPaths.put(cashid, rec.getInteger("numer"));
				}
				cursor.close();
			
			
			IdentifierFactory dmm = IdentifierFactories.create();
			// Both branches run the same SQL builder call; only the mapper differs, and with a
			// filter text it also receives that text.
			if (filterText==null) 
				
				return DbConnectionFactory.query(dbConnection,
			buildReceiptListSql(doctype, dateFrom, dateTo, resultLimit, filterText,cashidFilter),params, new ReceiptRowMapper(dmm,cashIdPaths), true);
			
			else 
			
				return DbConnectionFactory.query(dbConnection,		
			buildReceiptListSql(doctype, dateFrom, dateTo, resultLimit, filterText,cashidFilter),params, new ReceiptRowMapper(dmm,cashIdPaths,filterText), true);
			
			
			} catch (ConfigException3 e) {
					throw new DatabaseException(e.getMessage(), e);
			} catch (DbException e) {
					throw new DatabaseException(e.getMessage(), e);
			} catch (RecordException e) {
					throw new DatabaseException(e.getMessage(), e);
			}
			
	}	
	
	/**
	 * Builds the same date-bound parameters as queryReceiptList, with no document id or cash
	 * filter, against the dok.data query from buildDocDateSql. Rows are mapped by ReceiptMapper,
	 * and the cursor is returned open.
	 */
	static RecordCursor queryReceiptsByDate(int doctype, DatePeriod dateFrom, DatePeriod dateTo,DbConnection3 dbConnection, boolean manageSession) throws DatabaseException {
		String customerId = null;
		
		try {
			ArrayList params = new ArrayList();
			
			
			int i=0;
			
			if( (dateFrom!=null)&&(dateTo!=null)) {
			
				DatePeriod periodFrom=DateUtils.parse("yyyyMMdd", dateFrom.format("yyyyMMdd"));
				DatePeriod periodTo=DateUtils.parse("yyyyMMdd", dateTo.format("yyyyMMdd"));
				
				Integer parma3from = new Integer(dateFrom.getHour() * 3600 + dateFrom.getMinute() * 60 + dateFrom.getSecond());
				Integer parma3to = new Integer(dateTo.getHour() * 3600 + dateTo.getMinute() * 60 +dateTo.getSecond());

				params.add(DbConnectionFactory.param(++i, periodFrom)); 
				params.add(DbConnectionFactory.param(++i, periodFrom)); 
				params.add(DbConnectionFactory.param(++i, parma3from));
				
				params.add(DbConnectionFactory.param(++i, periodTo)); 
				params.add(DbConnectionFactory.param(++i, periodTo)); 
				params.add(DbConnectionFactory.param(++i, parma3to));
			}

			
			if( (dateFrom!=null)&&(dateTo==null)) { 
				
				DatePeriod periodFrom=DateUtils.parse("yyyyMMdd", dateFrom.format("yyyyMMdd"));		
				Integer parma3from = new Integer(dateFrom.getHour() * 3600 + dateFrom.getMinute() * 60 + dateFrom.getSecond());
				
				params.add(DbConnectionFactory.param(++i, periodFrom));
				params.add(DbConnectionFactory.param(++i, periodFrom)); 
				params.add(DbConnectionFactory.param(++i, parma3from));
				
			}
			
			if( (dateFrom==null)&&(dateTo!=null)) { 
				
				DatePeriod periodTo=DateUtils.parse("yyyyMMdd", dateTo.format("yyyyMMdd"));
				Integer parma3to = new Integer(dateTo.getHour() * 3600 + dateTo.getMinute() * 60 +dateTo.getSecond());

				
				params.add(DbConnectionFactory.param(++i, periodTo));
				params.add(DbConnectionFactory.param(++i, periodTo)); 
				params.add(DbConnectionFactory.param(++i, parma3to));
			}

			
			IdentifierFactory dmm = IdentifierFactories.create();
			
		 
			return DbConnectionFactory.query(dbConnection,
					buildDocDateSql(doctype,dateFrom, dateTo),params, new ReceiptMapper(dmm), true);
			
			} catch (ConfigException3 e) {
					throw new DatabaseException(e.getMessage(), e);
			} catch (DbException e) {
					throw new DatabaseException(e.getMessage(), e);
			}
			
	}	
	
	
	/**
	 * Builds the invoice view of a receipt: the full readReceipt result under Receipt, plus header
	 * totals, items with their source lines, due date, payment form, customer, POS data and car
	 * texts. readReceipt runs with manageSession false before the try, so the session stays open
	 * for the lookups that follow. The passed paymentFormsRC is read to its end and closed by this
	 * method.
	 */
	static DataRecord readReceiptInvoiceInfo(int doctype, ProductRef2 receiptRef, RecordCursor paymentFormsRC, DbConnection3 session, boolean manageSession) throws DatabaseException {
		
		IdentifierFactory dmm = IdentifierFactories.create();	
		DataMap invoiceInfo = new DataMap();
		DataRecord data = readReceipt(receiptRef, dmm, session, false);
		invoiceInfo.put("Receipt", data);
		try {
	
			ProductRef2 dokRef = receiptRef;
			
			DataRecord header = DocumentHeaders.loadHeaderById(dmm.toId(receiptRef),session,false);
			
			if(header!=null) invoiceInfo.put("DocNumber", header.getString("NrDok"));  // созданный номер счета
			else invoiceInfo.put("DocNumber", "");  // созданный номер счета
			
			
			invoiceInfo.put("DocId", dmm.createIntIdentifier(header.getInteger("DokId")));                 // ID, номер в БД
			invoiceInfo.put("DateTime", header.getDate("Data"));			   // датаcвремя 
			invoiceInfo.put("DocCounter", header.getInteger("KolejnyWDniu"));             // порядковый номер, сквозной в день оперирования
			invoiceInfo.put("OperatorId", dmm.createIntIdentifier(header.getInteger("uzId")));                 // номер оперирующего в БД

			
			
			invoiceInfo.put("PostalCode", (String)null);				  

			invoiceInfo.put("TotalDiscount", header.getDecimal("kwota3"));               // общая скидка
			invoiceInfo.put("TotalBrutto", header.getDecimal("razem"));                  // всего брутто (с НДС)
			invoiceInfo.put("TotalNetto", header.getDecimal("netto"));                   // всего нетто (без НДС)
			invoiceInfo.put("TotalVat", header.getDecimal("Podatek"));                   // сумма НДС для счета
			invoiceInfo.put("DepositSold", header.getDecimal("kwota1"));			               // сумма, на кот продана тара
			invoiceInfo.put("DepositReturned", header.getDecimal("kwota2"));		               // сумма, на кот возвращена тара
			invoiceInfo.put("TotalToPay", header.getDecimal("razem"));                   // сколько следует заплатить

		
			if(invoiceInfo.isMissing("TotalBill")){invoiceInfo.put("TotalBill", (BigDecimal) null);}

			// без предоплаты
			if(invoiceInfo.isMissing("TotalPrepaid")){invoiceInfo.put("TotalPrepaid", (BigDecimal) null);}
			
			if(invoiceInfo.isMissing("VatRateInfo")){
				invoiceInfo.put("VatRateInfo", (RecordList)null);
			}
			invoiceInfo.put("BillInfo", BillWriter.readBillInfo(dokRef, session, dmm,false));
			
			DataList itemList = new DataList(ValueType.STRUCT);
			RecordCursor docItems = DocumentItemDao.loadItems(dokRef, session, dmm, false);
			while(docItems.next()){
				itemList.add(docItems.getRecord());
			}
			docItems.close();
			// Must follow the item loop, because readItemSources indexes into itemList by line
			// number.
			readItemSources(itemList, dokRef, session, dmm);
			invoiceInfo.put("DocItems", itemList);
 
			// The due date is the header's data plus terminplat days, so a data on the 10th with
			// terminplat 14 gives the 24th.
			int receiptPayDay = header.getInteger("terminplat");
			DatePeriod d =DateUtils.fromDate(header.getDate("data")); 
			d.addDays(receiptPayDay);
				
			invoiceInfo.put("PaymentToDate", d.toDate());
		
			// FormaPlat z naglowka -> typ formy platnosci
			int receiptPayType = header.getInteger("FormaPlat");
			int specifiedCashpayType = 0;
			
			// FormaPlat values other than 0 to 4 match no case and leave the type at 0, the same
			// result as 0 itself.
			switch(receiptPayType) {
				case 1: specifiedCashpayType=5; break;
				case 2: specifiedCashpayType=3; break;
				case 3: specifiedCashpayType=2; break;
				case 4: specifiedCashpayType=6; break;
				case 0: specifiedCashpayType=0; break;
				}
			ProductRef2 cashpayType=null;
	
			// The last form in the cursor whose Type equals the mapped type wins; if none matches,
			// PaymentFormId is stored as null.
			while (paymentFormsRC.next()) {
				DataRecord formInfo = paymentFormsRC.getRecord();
				int typeInfo = formInfo.getInteger("Type");
				if(typeInfo==specifiedCashpayType){
					cashpayType=formInfo.getRef("PaymentFormId");
				}
			}
			paymentFormsRC.close();
	
			invoiceInfo.put("PaymentFormId", cashpayType); 
			
			
			
			// InvoiceId and operatorId are copied from the readReceipt result. DocNumber is then
			// set a second time from the header's nrdok.
			invoiceInfo.put("InvoiceId", data.getRef("DocId")); 
			invoiceInfo.put("operatorId", data.getRef("operatorId")); 
		
			invoiceInfo.put("DocNumber", header.getString("nrdok")); 
			invoiceInfo.put("Date", header.getDate("data")); 
			
			// This CustomerId comes from DokKontr through CustomerIdMapper, not from the
			// CustomerId entry of the receipt map.
			DataRecord customerRecord = DbConnectionFactory.querySingle(session,
					buildCustomerIdSql(),
					DbConnectionFactory.idParams(receiptRef,dmm),
					new CustomerIdMapper(),
					"Błąd podczas odczytu informacji o fakturze", false);
			
			invoiceInfo.put("CustomerId", customerRecord.getRef("CustomerId"));
			// the back office keeps one party of an invoice (DokKontr): it has no payer apart from the buyer
			invoiceInfo.put("TaxPayerId", (ProductRef2) null);
			
			DataRecord receiptkasaRecord = DbConnectionFactory.querySingle(session,
					buildDocHeaderSql(),
					DbConnectionFactory.idParams(receiptRef,dmm),
					new ReceiptFilter2(),
					"Błąd podczas odczytu informacji o fakturze", false);
			
			// ReceiptDate and PosNumber are read from the record that ReceiptFilter2 produced from
			// the header-and-Kasa row.
			invoiceInfo.put("ReceiptDate", receiptkasaRecord.getDate("ReceiptDate")); 
			invoiceInfo.put("PosNumber", receiptkasaRecord.getString("PosNumber")); 
			
			// Reads the same car texts as readReceipt, but collects them under AdditionalInfo with
			// different key names. The text of meaning 72 goes to Comment on the invoice map
			// itself.
			DataMap info = new DataMap();
			String carType = CarDataWriter.readDocText(session, dmm.toId(receiptRef), 10, false);
			if(carType.length()>0){
				info.put("CarType", carType);
			}
			String carNumber = CarDataWriter.readDocText(session, dmm.toId(receiptRef), 11, false);
			if(carNumber.length()>0){
				info.put("RegistrationNumber", carNumber);
			}
			String carDriver = CarDataWriter.readDocText(session, dmm.toId(receiptRef), 12, false);
			if(carDriver.length()>0){
				info.put("Name", carDriver);
			}
			String carMeterInfo = CarDataWriter.readDocText(session, dmm.toId(receiptRef), 9, false);
			if(carMeterInfo.length()>0) {
				info.put("MeterInfo", carMeterInfo);
			}
			String carPetrolInfo = CarDataWriter.readDocText(session, dmm.toId(receiptRef), 8, false);
			if(carPetrolInfo.length()>0) {
				info.put("Comment", carPetrolInfo);
			}
			invoiceInfo.put("AdditionalInfo", info);
			String comment =  CarDataWriter.readDocText(session, dmm.toId(receiptRef), 72, false);
			if(comment.length()>0){
				invoiceInfo.put("Comment", comment);
				}
			
			return invoiceInfo;
		}
		catch (RecordException ex) {
			throw new DatabaseException("readReceiptInvoiceInfoById błąd podczas odczytu informacij o fakturze", ex);
		} catch (DbException ex) {
			throw new DatabaseException("readReceiptInvoiceInfoById błąd podczas odczytu informacij o fakturze", ex);			
		}	
		finally {
			if (manageSession) session.close();
		}	
			
		
	}

	/**
	 * Looks up the text of the given meaning for docRef through InvoiceMapper, then keeps the
	 * result only if the Dok row named by its DocId is active. If a RecordException occurs during
	 * that check, it is printed and the first result is returned unchanged.
	 */
	private static DataRecord readInvoiceInfo(DbConnection3 dbConnection, ProductRef2 docRef, int znaczenieTekstDok, boolean manageSession) throws DbException {
		try {
			
			String sql = "SELECT * FROM Dok WHERE DokId= ? AND Aktywny =1 ";
			IdentifierFactory dmm = IdentifierFactories.create();
			DataRecord invoiceInfo = DbConnectionFactory.querySingle(dbConnection,
					buildDocTekstSql(znaczenieTekstDok),
					DbConnectionFactory.idParams(docRef, dmm),
					new InvoiceMapper(dmm),
					false);
			
			try {
				
				// faktura tylko gdy jej dokument jest aktywny
				if (invoiceInfo != null) {
					DataRecord dok = DbConnectionFactory.querySingle(dbConnection, sql, DbConnectionFactory.idParams(invoiceInfo.getRef("DocId"), dmm), (QueryOptions) null, false);
					if (dok == null) invoiceInfo=null;
				}				
			} catch (RecordException e) {
	
				e.printStackTrace();
			}
			
			return invoiceInfo;
		}
		finally {
			if (manageSession) dbConnection.close();
		}
	}
	
	/**
	 * Gives each line the receipt line it was made from (SourceDocId, SourcePosition), as the
	 * document writer keeps it: texts of meaning ITEM_SOURCE_KIND, "line;document;position".
	 */
	private static void readItemSources(DataList items, ProductRef2 docRef, DbConnection3 session, IdentifierFactory dmm) throws DbException {
		RecordCursor texts = DbConnectionFactory.query(session, "SELECT Tekst FROM TekstDok WHERE DokId = ? AND Znaczenie = ?",
				DbConnectionFactory.params(dmm.toId(docRef), DocumentQueries.ITEM_SOURCE_KIND), null, false);
		while (texts.next()) {
			String[] source = texts.getRecord().getString("Tekst").split(";");
			// Line numbers in the text are 1-based, so "2;1500;3" updates list index 1 with
			// SourceDocId 1500 and SourcePosition 3.
			int line = Integer.parseInt(source[0]) - 1;
			// The element is converted to a DataMap, given the two new keys, and written back at
			// the same index, so the list keeps its order and size.
			DataMap item = RecordUtils.toMap((DataRecord) items.get(line));
			item.put("SourceDocId", dmm.createIntIdentifier(Integer.parseInt(source[1])));
			item.put("SourcePosition", Integer.valueOf(source[2]));
			items.set(line, item);
		}
		texts.close();
	}

	/**
	 * Returns the tekst of the document's text of meaning 82, or null when loadText finds none.
	 */
	private static String readKitchenOrderNumber(int docId, DbConnection3 dbConnection,boolean manageSession) throws DbException {
		try {
			DataRecord rec=TextDocQueries.loadText(docId, 82, dbConnection,false);
			return rec!=null?rec.getString("tekst"):null;
		} 
		finally {
			if (manageSession) dbConnection.close();
		}
	}
	
	
	/**
	 * Lists the active documents of TypDok 8 that Zaleznosc records as following the receipt, each
	 * mapped by RefundMapper. An empty list means none were found, and null means a
	 * RecordException occurred, which is printed.
	 */
	static RecordList readRefundInfo(final DbConnection3 dbConnection,final ProductRef2 receiptRef, int poprzedniDokTypDok, boolean manageSession) throws DbException {
		try {
			String sql = " SELECT Zaleznosc.PoprzedniDokID , Dok.* FROM Zaleznosc LEFT JOIN Dok on (Zaleznosc.DokId=Dok.DokId) where Zaleznosc.PoprzedniDokId = ? and Dok.Aktywny=1 and Dok.TypDok = 8";
			IdentifierFactory dmm = IdentifierFactories.create();
			RecordCursor cur = DbConnectionFactory.query(dbConnection,
					sql,
					DbConnectionFactory.idParams(receiptRef, dmm),
					new RefundMapper(dmm),
					false);
			DataList refundInfo = new DataList(ValueType.STRUCT);
			while (cur.next()) {
				refundInfo.add(cur.getRecord());
			}
			cur.close();
			
			 return refundInfo;
		} catch (RecordException e) {
			
			e.printStackTrace();
			return null;
		} finally {
			if (manageSession) dbConnection.close();
		}
	}

	
	
}
