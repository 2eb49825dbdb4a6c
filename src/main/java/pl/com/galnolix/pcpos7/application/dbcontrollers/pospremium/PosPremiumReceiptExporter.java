/*
 * Exports receipts waiting in a POS database as nested DataMaps with header fields, items,
 * payments and VAT totals. The constructor builds and starts a pooled DbConnection fed by a
 * ReceiptConnectionSource. collectReceipts opens one session, finds the pending receipt
 * descriptions and, for each receipt, reads its extra descriptions, operator, items with product
 * names, payments with currency names and VAT records into one map. shutdown stops the pool and
 * must follow the last collect call. Settings updates go to the application's receipt exporter
 * rather than to this instance.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pos72db.CurrencyDbFactory;
import pl.com.galnolix.pos72db.ExternalReceipt;
import pl.com.galnolix.pos72db.OperatorDb;
import pl.com.galnolix.pos72db.PaymentRecord;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import pl.com.galnolix.pos72db.ProductRecord;
import pl.com.galnolix.pos72db.ReceiptItem;
import pl.com.galnolix.pos72db.SystemOption;
import pl.com.galnolix.pos72db.VatRecord;

import unnamed.ConfigAccessException;
import unnamed.DatabaseException;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.IdentifierFactory;
import unnamed.DbConnection3;
import unnamed.IdentifierFactories;
import unnamed.Logger;
import unnamed.ProductLookupException;
import unnamed.ReceiptExporter;
import unnamed.ValueType;
import unnamed.AmountFactory;
import unnamed.DbConnection;

/**
 * Eksport paragonów
 * 
 */
public class PosPremiumReceiptExporter implements ReceiptExporter {

	/**
	 * Pooled access started in the constructor. Each collectReceipts call opens and closes one
	 * session from it.
	 */
	private DbConnection session = null;
	private Logger logger;
	private IdentifierFactory context = PremiumRegistry.getDialect();
	
	public PosPremiumReceiptExporter(String url, String user, String password, int maxPros, int itemsPerProc, Logger logger) throws SQLException, ConfigAccessException, DatabaseException {
		// The pool gets its mode and connection provider before start(), and the provider opens
		// each JDBC connection from the given url and credentials.
		session = DbConnection.create(context, maxPros, false, "", itemsPerProc);
		session.setMode(2);
		session.setConnectionProvider(new ReceiptConnectionSource(this, url, user, password));
		session.start();
		this.logger = logger;
	}

	public String getPcmSerialNumber() {
		try {
			// Read from the application's receipt settings. A lookup failure is printed and gives
			// "", which then makes posCode start with "/".
			return AppSettings.getController().getReceiptSettings().getSetting("", "_pcm",SystemOption.pcmSerialNumber.toString());
		} catch (ProductLookupException ex) {
			ex.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Metoda wywoływana w celu zakończenia pracy z bazą danych
	 */
	@Override
	public void shutdown() {
		logger.log(Level.INFO, "Stop logu");
		session.stop();
	}

	@Override
	public void updateSettings(boolean ignoreGateSettings,
			int documentNumericalMask, int receiptNumericalMask) {
		AppSettings.getController().getReceiptExporter().updateReceiptSettings(ignoreGateSettings, documentNumericalMask, receiptNumericalMask);		
	}
	
	/**
	 * Metoda znalezienia oczekyujących paragonów do wyeksportowania
	 */
	@Override
	public ArrayList<DataRecord> collectReceipts() {
		DbConnection3 connection = null;
		// Read once per collection and used as the posCode prefix, e.g. serial "ABC" and pos 3
		// give "ABC/3".
		String posCode = this.getPcmSerialNumber();
		ArrayList<DataRecord> datas = new ArrayList<DataRecord>();
		try {
			connection = session.openSession();
		
			// Finds descriptions by the type code and value passed here. Unlike the coupon
			// exporter, loaded receipts are not filtered by state.
			List<Pos72ReceiptDescription> receipts = Pos72ReceiptDescription.findByType(connection, 127, "0");
			for( Pos72ReceiptDescription receiptDesc : receipts ) {
				DataMap map = new DataMap();
				ExternalReceipt receipt = ExternalReceipt.load(connection, receiptDesc.getPosId(), receiptDesc.getReceiptId(), false);
				String transUuid = "";
				try {
					// The value of the receipt's type-46 description. Any failure, including a
					// missing description, leaves "".
					transUuid = Pos72ReceiptDescription.load(connection, receipt.getPosId(), receipt.getReceiptId(), 46, false).getValue();
				} catch( Exception ex1 ) {
					transUuid = "";
				}
				map.put("transUUID", transUuid);				
				map.put("posId", receipt.getPosId());
				map.put("receiptId", receipt.getReceiptId());
				map.put("posCode", posCode+"/"+receipt.getPosId());
				map.put("operationDateTime", receipt.getOperationDate().format("yyyy-MM-dd'T'HH:mm:ss"));
				map.put("customerCode", receipt.getCustomerCardCode());
				String transBon = "";
				try {
					// The value of the type-99 description, with the same fallback to "" on any
					// failure.
					transBon = Pos72ReceiptDescription.load(connection, receipt.getPosId(), receipt.getReceiptId(), 99, false).getValue();
				} catch( Exception ex1 ) {
					transBon = "";
				}
			
				map.put("fiscalUniqueNo", transBon );
				map.put("receiptSysNo", String.valueOf(receipt.getReceiptId()));
				String customerNip = "";
				try
				{
					// Uses the receipt's first description of type 34. No match or an error leaves "".
					List<Pos72ReceiptDescription> descs = Pos72ReceiptDescription.findAllByType(connection, receipt.getPosId(), receipt.getReceiptId(), 34);
					if( descs.size()>0 && descs.get(0) != null ) {
						customerNip = descs.get(0).getValue();
					}
				} catch( Exception e1 ) {
					customerNip = "";
				}
									
				map.put("customerNip", customerNip );
				map.put("printerNumber", receipt.getPrinterNumber());
				map.put("docNo", receipt.getDocNumber());
				String cashier = "";
				try {
					// The operator's name. A missing operator or any read error gives "" instead
					// of stopping the export.
					cashier = OperatorDb.load(connection, receipt.getOperatorId(), false).getName();
				} catch( Exception ex1 ) {
					cashier = "";
				}
				map.put("cashier", cashier );	
				map.put("totalBrutto", receipt.getTotalBrutto().toBigDecimal());
				map.put("totalNetto", receipt.getTotalNetto().toBigDecimal());
				map.put("totalDiscount", receipt.getTotalDiscount().toBigDecimal());
				// pozycje
				DataList items = new DataList(ValueType.STRUCT);
				Collection<ReceiptItem> receiptItems = ReceiptItem.readItems(connection, receipt.getPosId(),receipt.getReceiptId(), false, false);
				for( ReceiptItem item : receiptItems ) {
					// Items of type 1 are left out of the item list.
					if( item.getItemType()==1 ) continue;
					// One product read per item supplies the product name.
					ProductRecord productRecord = ProductRecord.read(connection, item.getProductId(), true, false);
					DataMap itemMap = new DataMap();
					itemMap.put("barcode", item.getBarcode());
					itemMap.put("productName", productRecord.getName());
					itemMap.put("productType", item.getProductType());
					itemMap.put("isReturn", item.getIsReturn());
					itemMap.put("price", item.getPrice().toBigDecimal());
					itemMap.put("quantity", item.getQuantity().toBigDecimal());
					itemMap.put("totalBrutto", item.getTotalBrutto().toBigDecimal());
					itemMap.put("totalNetto", item.getTotalNetto().toBigDecimal());
					// The item rate is passed as stored, without the division by 100 that the VAT
					// list below applies.
					itemMap.put("vatRate", item.getVatRate().toBigDecimal());
					itemMap.put("vatChar", "");
					itemMap.put("discountType", item.getDiscountType());
					itemMap.put("discountValue", item.getDiscountValue().toBigDecimal());
					itemMap.put("totalDiscount", item.getTotalDiscount().toBigDecimal());
					items.add(itemMap);
				}
				map.put("receiptItemList",items);
				// platnosci
				DataList payments = new DataList(ValueType.STRUCT);
				List<PaymentRecord> paymentRecords = PaymentRecord.findForReceipt(connection, receipt.getPosId(), receipt.getReceiptId(), false);
				// A new dialect is created here to build currency identifiers, instead of using
				// the context field.
				IdentifierFactory dialect = IdentifierFactories.create();
				
				for( PaymentRecord payment : paymentRecords ) {
					DataRecord record = CurrencyDbFactory.readById(dialect, dialect.createIntIdentifier(payment.getCurrencyId()), connection, false);
					DataMap paymentMap = new DataMap();
					String currencyName = "";
					// The currency name is taken only when the record has a Name field, otherwise
					// "".
					if( record.hasField("Name") ) {
						currencyName = record.getString("Name");
					}
					paymentMap.put("paymentForm", Integer.valueOf(payment.getPaymentForm()));
					paymentMap.put("currency", currencyName);
					paymentMap.put("valueRef", payment.getValueRef().toBigDecimal());
					paymentMap.put("valueInCurrency", payment.getValueInCurrency().toBigDecimal());
					paymentMap.put("changeRef", payment.getChangeRef().toBigDecimal());
					paymentMap.put("changeInCurrency", payment.getChangeInCurrency().toBigDecimal());
					payments.add(paymentMap);
				}
				map.put("receiptPaymentList", payments);
				// vaty
				DataList vatTotalList = new DataList(ValueType.STRUCT);
				Collection<VatRecord> vatRecords = VatRecord.findForReceipt(connection, receipt.getPosId(), receipt.getReceiptId(), false);
				for( VatRecord vatRecord : vatRecords) {
					DataMap vatMap = new DataMap();
					// stawka od 100 w górę jest dzielona przez 100
					if( vatRecord.getVatRate().compareTo(AmountFactory.of(100)) < 0 ) {
						vatMap.put("vatRate", vatRecord.getVatRate().toBigDecimal());
					} else {
						vatMap.put("vatRate", vatRecord.getVatRate().divide(AmountFactory.of(100),2).toBigDecimal());						
					}
					vatMap.put("vatChar", "");
					vatMap.put("totalBrutto", vatRecord.getTotalBrutto().toBigDecimal());
					vatMap.put("totalVat", vatRecord.getTotalVat().toBigDecimal());
					vatTotalList.add(vatMap);
				}
				map.put("receiptVatList", vatTotalList);
				datas.add(map);
			}
		} catch( Exception e1 ) {
			e1.printStackTrace();
		} finally {
			// The session is closed whether or not the scan failed.
			if( connection!= null ) connection.close();
		}
		return datas;
	}	
}
