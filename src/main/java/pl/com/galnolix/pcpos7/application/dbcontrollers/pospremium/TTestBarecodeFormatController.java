/*
 * Runs a manual end-to-end check of barcode-format storage against an ODBC database, printing each
 * result to the console. main sets up a logger, the shared PremiumRegistry settings and one
 * connection, then calls testBarcodeFormat once per write mode, each time on a fresh session. Each
 * run inserts a row, reads it back, updates it, lists rows, inserts a second row with a chosen key
 * and deletes both rows. printBarcodeFormat and printAllBarcodeFormats turn records and cursors
 * into one console line per row.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.CurrencyWriteMode;
import unnamed.ConfigException3;
import unnamed.ConnectionException2;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataWriteException;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.Logger;
import unnamed.LoggerException;
import unnamed.LoggerFactory;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;

public class TTestBarecodeFormatController {

	/**
	 * Builds the rolling log used by main at INFO level, with 1048576 (1 MiB) passed as the size
	 * argument. If LoggerException is thrown, it prints the trace and returns null.
	 */
	private static Logger createLogger() {
		Logger logger = null;
		try {
			logger = LoggerFactory.create("pl.com.galnolix.pcpos.log",
					"c:\\Projects\\PcPos7 Premium\\test_", 1048576, 16,
					Level.INFO);
		} catch (LoggerException e) {
			e.printStackTrace();
		}
		return logger;
	}

	public static void main(String[] args) {
		Logger logger = createLogger();
		logger.log(Level.INFO, "Rozpocz\u0119cie pracy, Test bazy Premium ");
		
		// Both registry settings are set once, before any session is opened, so every run below
		// sees the same logger and identifier factory.
		PremiumRegistry.setConnection(logger);
		PremiumRegistry.setDialect(IdentifierFactories.create());

		try {
			// Loading the JDBC-ODBC bridge class registers it with DriverManager, which is how the
			// jdbc:odbc URL on the next call is resolved.
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			DbConnection dc;
			dc = DbConnectionFactory.create(
					DriverManager.getConnection("jdbc:odbc:pcposdemo", "dba",
							"PASSWORD"), 10, "Baza testowa", 1, null);

			System.out
					.println("****na INSERT z ID  powinien/moze wyrzucic blad gdy WriteMode.NORMAL");
			// Each mode gets its own session from the same connection, so the three runs go
			// through the same steps separately; the printed notes say which step each mode is
			// expected to reject.
			testBarcodeFormat(dc.openSession(), CurrencyWriteMode.NORMAL);

			System.out
					.println("****na UPDATE powinien wyrzucic blad gdy WriteMode.SYNCHRONIZATION");
			testBarcodeFormat(dc.openSession(), CurrencyWriteMode.SYNCHRONIZATION);

			testBarcodeFormat(dc.openSession(),
					CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK);

			// Reached only when setup and all three runs finish without one of the exceptions
			// caught below; testBarcodeFormat handles its own failures, so a failing run does not
			// skip this close.
			dc.close();

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ConnectionException2 e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		logger.log(Level.INFO, "Koniec pracy, Test bazy Premium ");
	}

	
	/**
	 * Runs insert, read, update, list all, list since a date, insert with an explicit key, then
	 * delete both keys, all through BarcodeFormatDbFactory on the given session and mode. Any
	 * exception from these steps jumps to a catch below, so the later steps, including the
	 * deletes, do not run.
	 */
	static void testBarcodeFormat(DbConnection3 dc, CurrencyWriteMode writeMode) {
		DataMap p;
		
		try {

			System.out.println("START: " + writeMode.toString());

                        p = new DataMap();
			// A null identifier rather than a real key; the key used afterwards is the one read
			// from the record the write returns.
			p.put("BarcodeFormatId", RecordUtils.getNullIdentifier());
			p.put("IsDeleted", false);
                        p.put("Name", "123");
                        p.put("Prefix", "TEST");
                        p.put("NumberLength", 1);
                        p.put("PluGroupIdentifier", 2);
                        p.put("PriceVerifier", true);
                        p.put("WeighedInterpretation", 10);
                        p.put("WeighedPrecision", 10);

			// One parsed instant is reused for Creation and LastUpdate on all three writes, so
			// every row written here carries the same timestamps.
			DatePeriod now = DateUtils.parse("yyyyMMdd", "10070810");
			p.put("Creation", DateUtils.fromDate(now).toTimestamp());
			p.put("LastUpdate", DateUtils.fromDate(now).toTimestamp());

			System.out.println("INSERT");

			DataRecord v = BarcodeFormatDbFactory.writeBarcodeFormat(p, dc,
					getLastIdQuery(), writeMode, false, false);
			ProductRef2 id = v.getRef("BarcodeFormatId");

			System.out.println("Czytanie po id :barcodeFormatReadById");
			DataRecord r = BarcodeFormatDbFactory.readBarcodeFormatById(
					id, dc, false);
			printBarcodeFormat(r);

			System.out.println("UPDATE " + id.toString() + ": vatRateWrite");
                        p = new DataMap();
			// Reusing the returned id makes this second write target the row just inserted, with
			// every other field changed.
			p.put("BarcodeFormatId", id);
			p.put("IsDeleted", false);
                        p.put("Name", "1212323");
                        p.put("Prefix", "UPDATE");
                        p.put("NumberLength", 1);
                        p.put("PluGroupIdentifier", 2);
                        p.put("PriceVerifier", false);
                        p.put("WeighedInterpretation", 4);
                        p.put("WeighedPrecision", 6);
                        p.put("Creation", DateUtils.fromDate(now).toTimestamp());
                        p.put("LastUpdate", DateUtils.fromDate(now).toTimestamp());

			BarcodeFormatDbFactory.writeBarcodeFormat(p, dc,
					getLastIdQuery(), writeMode, false, false);

			printAllBarcodeFormats(BarcodeFormatDbFactory.readAllBarcodeFormats(
					dc));
			
			DatePeriod measureDate = DateUtils.parse("yyyyMMdd", "20070810");
			System.out.println("Wypisanie od daty" + measureDate.toString());
			
			printAllBarcodeFormats(BarcodeFormatDbFactory.readBarcodeFormatsSince(
					dc,measureDate));
			
			System.out.println("INSERT z id" );
			// ustal numer id
			IdentifierFactory identifierGenerator = IdentifierFactories.create();
			// The explicit key is the inserted key's int value plus one, e.g. 41 gives 42. The
			// printed note says NORMAL mode may reject an insert that carries its own key.
			ProductRef2 newId = identifierGenerator.createIntIdentifier(identifierGenerator.getIntValue(id)+1);
			// ustaw Id ustalonego
                        p = new DataMap();
			p.put("BarcodeFormatId", newId);
			p.put("IsDeleted", false);
                        p.put("Name", "TEST");
                        p.put("Prefix", "TEST");
                        p.put("NumberLength", 1);
                        p.put("PluGroupIdentifier", 2);
                        p.put("PriceVerifier", true);
                        p.put("WeighedInterpretation", 10);
                        p.put("WeighedPrecision", 10);
			p.put("Creation", DateUtils.fromDate(now).toTimestamp());
			p.put("LastUpdate", DateUtils.fromDate(now).toTimestamp());

			v = BarcodeFormatDbFactory.writeBarcodeFormat(p, dc, getLastIdQuery(), writeMode, false, false);
			 
			// If the first delete throws DataWriteException, the second is skipped and the method
			// still returns normally.
			try{
				System.out.println("USUWANIE" + id.toString());
				BarcodeFormatDbFactory.deleteBarcodeFormatById(id, dc, false);
				System.out.println("USUWANIE" + newId.toString());
				BarcodeFormatDbFactory.deleteBarcodeFormatById(newId, dc, false);
			}catch( DataWriteException e)
			{
				e.printStackTrace();
			}
		} catch (ConfigException3 e) {
			e.printStackTrace();
		} catch (DatabaseException e) {
			e.printStackTrace();
		} catch (RecordException e) {
			e.printStackTrace();
		} catch (DataWriteException e) {
			// Printed for any DataWriteException from the steps above, whatever the mode.
			System.out
					.println("W trybie mode.SYNCHRONIZATION na UPDATE powino sie wysypac \n jest tryb: "
							+ writeMode);
			e.printStackTrace();
		}

	}

	/**
	 * Prints one line with every field, separated by spaces. A RecordException from any getter
	 * prints its trace, and nothing is printed for that row.
	 */
	static void printBarcodeFormat(DataRecord r) {
		try {
			System.out.println(r.getRef("BarcodeFormatId") + " "
								+ r.getBoolean("IsDeleted") + " "
								+ r.getString("Name") + " "
                                                                + r.getString("Prefix") + " "
                                                                + r.getInt("NumberLength") + " "
                                                                + r.getInt("PluGroupIdentifier") + " "
                                                                + r.getBoolean("PriceVerifier") + " "
                                                                + r.getInt("WeighedInterpretation") + " "
                                                                + r.getInt("WeighedPrecision") + " "
                                                                + r.getDate("Creation") + r.getDate("LastUpdate")
                                                                );
		} catch (RecordException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Drains the cursor, printing each record. A RecordException stops the loop at that record,
	 * but the closing line is still printed.
	 */
	static void printAllBarcodeFormats(RecordCursor rc) {
		try {
			while (rc.hasNext()) {
				DataRecord r = rc.nextRecord();
				printBarcodeFormat(r);				
			}
		} catch (RecordException e) {
			e.printStackTrace();
		}
		System.out.println("koniec Czytanie wszystkich");
	}

	

	/**
	 * Selects the session's last generated identity value as column LastId. Every write call in
	 * testBarcodeFormat receives this string.
	 */
	static String getLastIdQuery() {
		return "Select @@IDENTITY as LastId";
	}
}
