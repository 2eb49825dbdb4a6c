/*
 * Reads receipts that carry coupons from a POS database and turns each one into a flat DataMap for
 * export. The constructor builds and starts a pooled DbConnection whose JDBC connections come from
 * a CouponConnectionSource. collectCoupons opens one session from that pool, walks the matching
 * receipt descriptions, loads each receipt and its coupon codes, and closes the session at the
 * end. shutdown stops the pool, so it must come after the last collectCoupons call. Settings
 * updates are not kept here and go to the application's receipt exporter instead.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pos72db.ExternalReceipt;
import pl.com.galnolix.pos72db.Pos72ReceiptCoupon;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;

import unnamed.ConfigAccessException;
import unnamed.CouponExporter;
import unnamed.DatabaseException;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.IdentifierFactory;
import unnamed.Logger;
import unnamed.ValueType;
import unnamed.DatePeriod;
import unnamed.DbConnection;

public class PosPremiumCouponExporter implements CouponExporter {

	/**
	 * Pooled database access created in the constructor. Each collectCoupons call opens and closes
	 * one session from it.
	 */
	private DbConnection session = null;
	private Logger logger;
	private IdentifierFactory context = PremiumRegistry.getDialect();
	
	public PosPremiumCouponExporter(String url, String user, String password, int maxPros, int itemsPerProc, Logger logger) throws SQLException, ConfigAccessException, DatabaseException {
		// The pool gets its mode and connection provider before start(), and the provider supplies
		// each new JDBC connection from the given url and credentials.
		session = DbConnection.create(context, maxPros, false, "",itemsPerProc);
		session.setMode(2);
		session.setConnectionProvider(new CouponConnectionSource(this, url, user, password));
		session.start();
		this.logger = logger;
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
		// Forwards to the application-wide exporter from AppSettings, so this instance's own
		// session is not involved.
		AppSettings.getController().getReceiptExporter().updateCouponSettings(ignoreGateSettings, documentNumericalMask, receiptNumericalMask);		
	}
	
	@Override
	public ArrayList<DataRecord> collectCoupons() {
		DbConnection3 connection = null;
		ArrayList<DataRecord> datas = new ArrayList<DataRecord>();
		try {
			connection = session.openSession();
		
			// Finds descriptions by the type code and value passed here. Each match names one
			// receipt by its pos id and receipt id.
			List<Pos72ReceiptDescription> receipts = Pos72ReceiptDescription.findByType(connection, 140, "0");
			for( Pos72ReceiptDescription receiptDesc : receipts ) {
				
				DataMap map = new DataMap();
				
				// pobieram paragon
				ExternalReceipt receipt = ExternalReceipt.load(connection, receiptDesc.getPosId(), receiptDesc.getReceiptId(), false);
				// Receipts that cannot be loaded or whose state is 0 are skipped and produce no
				// map.
				if( receipt==null || receipt.getState()==0 ) {
					continue;
				}
				DatePeriod period = receipt.getOperationDate();
				map.put("data_paragonu", period.format("yyyy-MM-dd"));
				map.put("godzina_paragonu", period.format("HH:mm:ss"));
				map.put("numer_paragonu", receipt.getReceiptId().toString());
				map.put("wartosc_paragonu", receipt.getTotalBrutto().toBigDecimal());
				map.put("kod_karty", receipt.getCustomerCardCode());
				map.put("posId", receipt.getPosId());
				map.put("receiptId", receipt.getReceiptId());
				
				// A stored code may carry a suffix after '=': "ABC=5" is exported as "ABC", while
				// "ABC" passes through unchanged.
				ArrayList<String> list = Pos72ReceiptCoupon.findCouponCodes(connection, receipt.getPosId(),receipt.getReceiptId(), false);
				DataList couponList = new DataList(ValueType.STRING);	
				for( String couponCode : list ) {
					String cCode = "";
					if( couponCode.contains("=")) {
						cCode = couponCode.split("=")[0];
					} else {
						cCode = couponCode;
					}
					couponList.add(cCode);
				}
				// The couponCodes key is present only when the receipt has at least one code, so
				// consumers must allow for it being absent.
				if( couponList.size()>0 ) {
					map.put("couponCodes",couponList);
				}				
				datas.add(map);
			}
		} catch( Exception e1 ) {
			e1.printStackTrace();
		} finally {
			// The session goes back through close() whether or not the scan failed.
			if( connection!= null ) connection.close();
		}
		return datas;		
	}
}
