/*
 * Logs a cashier in and out through DeviceManager and writes the cashier's data as an operator
 * record to an ODBC database. main sets up logging and PremiumRegistry, opens the connection
 * through openConnection, runs runPremiumTest and closes the connection. runPremiumTest registers
 * PremiumCashierProvider with DeviceManager and then calls writeProductRecord. writeProductRecord
 * fetches the cashier from DeviceManager.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.CurrencyWriteMode;
import unnamed.Cashier;
import unnamed.ConfigException;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DatabaseException;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.DeviceManager;
import unnamed.IdentifierFactories;
import unnamed.Logger;
import unnamed.LoggerException;
import unnamed.LoggerFactory;
import unnamed.RecordUtils;

public class TTestTomekPremiumDbController {

	private static Logger createLogger() {
		Logger logger = null;
		try {
			logger = LoggerFactory.create(
					"pl.com.galnolix.pcpos.log",
					"c:\\Projects\\PcPos7 Premium\\test_", 1024 * 1024,
					16, Level.INFO);
		} catch (LoggerException e) {
			e.printStackTrace();
		}
		return logger;
	}

	public static void main(String[] args) {
		Logger logger = createLogger();
		logger.log(Level.INFO, "Rozpocz\u0119cie pracy, Test bazy Premium ");
		PremiumRegistry.setConnection(logger);
		PremiumRegistry.setDialect(IdentifierFactories.create());
		DbConnection connection;
		
		try {
			// An exception caught below only prints its trace; close is skipped when the failure
			// comes before it.
			connection = openConnection();			
			runPremiumTest(connection);
			connection.close();
			
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ConnectionException2 e) {
			e.printStackTrace();
		} catch (DatabaseException e) {
			e.printStackTrace();
		} catch (ConfigException e) {
			e.printStackTrace();
		}
		

		logger.log(Level.INFO, "Koniec pracy, Test bazy Premium ");
	}

	private static DbConnection openConnection() throws ClassNotFoundException,
			SQLException {

		// Loads the JDBC-ODBC bridge class so the jdbc:odbc URL below can be resolved through
		// DriverManager. A missing class reaches main as ClassNotFoundException.
		Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
		DbConnection connection;
		connection = DbConnectionFactory
				.create(DriverManager.getConnection("jdbc:odbc:"
						+ "PosPremiumZdalna", "dba", "DB_PASSWORD"), 10,
						"Baza testowa", 1, null);	

		return connection;
	}
	
	

	private static void runPremiumTest(DbConnection connection) {
		String dllPath = "C:\\projects\\java\\EclipseWorkspace\\Utilities\\additional\\pcmcryptdll\\Pcm72Connection.dll";		
		DeviceManager.register(new PremiumCashierProvider());
		
		writeProductRecord(connection);
	}

	/**
	 * Opens a session, gets the cashier and attaches a PremiumCashierListener. It logs in and out
	 * with code 888, and a logout failure is only printed. It then sets cash desk 11 and writes
	 * the cashier's data through writeOperator in NORMAL mode.
	 */
	private static void writeProductRecord(DbConnection connection) {		
		DbConnection3 dbConnection =connection.openSession();
		Cashier cashier;
		cashier = DeviceManager.getCashier();
		cashier.setListener(new PremiumCashierListener());
		
		cashier.login("888");
		try {

			cashier.logout("888");
		} catch (Exception e) {

			e.printStackTrace();
		}
		cashier.setCashDesk("11");
		
		// RecordUtils.fill copies the cashier data into the empty DataMap, which becomes the
		// record passed to writeOperator; write failures only print their trace.
		DataRecord data = RecordUtils.fill(cashier.getData(), new DataMap());
		try {
			PosPremiumOperatorDb.writeOperator(dbConnection, data, getIdentitySql(),
					CurrencyWriteMode.NORMAL, false, true);
		} catch (ConnectionException e) {
			e.printStackTrace();
		} catch (DbException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Identity query passed to writeOperator; unlike the product test, it has no column alias.
	 */
	private static String getIdentitySql(){
		return "Select @@Identity";
	}
	
}
