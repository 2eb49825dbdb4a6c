/*
 * Runs a console check of product group reads and writes through ProductGroupDao against an ODBC
 * database, once per currency write mode. main sets up logging and PremiumRegistry, opens one
 * connection and calls runProductGroupTests for NORMAL, SYNCHRONIZATION and
 * SYNCHRONIZATION_WITH_CHECK, each on a new session. Each run lists groups since a fixed date,
 * inserts a group and renames it. It then reads the group back by id, deletes it and lists the
 * active groups, with the listings printed by printProductGroups.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.CurrencyWriteMode;
import pl.com.galnolix.pos72db.ProductGroupDao;
import unnamed.ConfigException3;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactories;
import unnamed.Logger;
import unnamed.LoggerException;
import unnamed.LoggerFactory;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;

public class TTestProductGroupController {
	/**
	 * Uses the same fixed log settings as the product test. If LoggerFactory fails, the trace is
	 * printed and null is returned.
	 */
	private static Logger createLogger() {
		Logger logger = null;
		try {
			logger = LoggerFactory.create("pl.com.galnolix.pcpos.log",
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
		Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");

			connection=DbConnectionFactory.create(DriverManager.getConnection("jdbc:odbc:"+"pcposdemo", "dba", "DB_PASSWORD"), 10, "Baza testowa", 1,null);
System.out.println("****na INSERT z ID  powinien/moze wyrzucic blad gdy WriteMode.NORMAL");
// Modes run in this order on separate sessions. runProductGroupTests catches its own checked
// failures, so the next mode still runs.
runProductGroupTests(connection.openSession(),CurrencyWriteMode.NORMAL);
System.out.println("****na UPDATE powinien wyrzucic blad gdy WriteMode.SYNCHRONIZATION");

			runProductGroupTests(connection.openSession(),CurrencyWriteMode.SYNCHRONIZATION);
			runProductGroupTests(connection.openSession(),CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK);
			
			connection.close();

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
	 * Prints each group on one line: id, Name, IsDeleted, Creation and LastUpdate. The two header
	 * lines print before reading, and a RecordException ends the listing without rethrowing.
	 */
	static void printProductGroups(RecordCursor cursor){
		
		System.out.println("koniec Czytanie po id");
		System.out.println("Czytanie wszystkich: vatRateReadListForBuffer");
		try {
			
			while(cursor.hasNext()){
			DataRecord p=cursor.nextRecord();
			System.out.println(p.getRef("ProductGroupId")+ " "+p.getString("Name")+ " "+p.getBoolean("IsDeleted")+" "+p.getDate("Creation")+ " "+ p.getDate("LastUpdate"));
					
			}
		} catch (RecordException e) {
			
			e.printStackTrace();
		}
		System.out.println("koniec Czytanie wszystkich");

	}
	/**
	 * The update, the read and the delete all use the ProductGroupId returned by the insert, so a
	 * failure in the insert skips the rest. A ConnectionException prints the mode it happened in.
	 */
	static void runProductGroupTests(DbConnection3 dbConnection,CurrencyWriteMode mode) {
try {
	System.out.println("START "+mode.toString());
		DataRecord data;
		// 20070801 parsed with yyyyMMdd is 1 August 2007; it is passed as the date for
		// getProductGroupsSinceLastUpdate.
		DatePeriod fromDate = DateUtils.parse("yyyyMMdd","20070801");
		System.out.println("wypisz od"+fromDate.toString());
		printProductGroups(

				ProductGroupDao.getProductGroupsSinceLastUpdate(IdentifierFactories.create(), 
				    dbConnection,
				    false,
					fromDate
				
				)
		);
		 DataMap data1=new DataMap();
		 data1.put("ProductGroupId", RecordUtils.getNullIdentifier());
		 data1.put("IsDeleted", false);
		 data1.put("IsReadOnly", false);
		 data1.put("Name", "123");
		DatePeriod dp1=DateUtils.parse("yyyyMMdd", "10070810");
		 data1.put("Creation",DateUtils.fromDate( dp1).toDate());
		 data1.put("LastUpdate",DateUtils.fromDate( dp1).toDate());
		 System.out.println("zapis samej wartosci: vatRateWrite");
		 System.out.println("INSERT");

		 // A null identifier goes in ProductGroupId for the insert. The stored id, held in team,
		 // comes from the record that writeProductGroup returns.
		 ProductRef2 team=ProductGroupDao.writeProductGroup(data1,dbConnection,true,mode,false).getRef("ProductGroupId");
// A fresh map is built so that the update carries only these fields together with the returned id.
data1=new DataMap();
data1.put("ProductGroupId", team);
data1.put("IsDeleted", false);
data1.put("IsReadOnly", false);
data1.put("Name", "XXXXXX");
 data1.put("Creation",DateUtils.fromDate( dp1).toDate());
 data1.put("LastUpdate",DateUtils.fromDate( dp1).toDate());
System.out.println("UPDATE "+team.toString());
ProductGroupDao.writeProductGroup( data1,dbConnection,true,mode,false);

		System.out.println("Czytanie po id"+team.toString());		
		data=ProductGroupDao.readProductGroupById(IdentifierFactories.create(), team,dbConnection, false);
		
		// Field read failures are caught here, so the delete below still runs.
		try {
			System.out.println(data.getRef("ProductGroupId")+" "+
					data.getString("Name")+" "+data.getBoolean("IsDeleted"));
		} catch (RecordException e) {
			e.printStackTrace();
		}
		
		// Deletes the group created above. The final listing of active groups is taken after this
		// delete.
		ProductGroupDao.deleteProductGroup(team, dbConnection,false);
		
printProductGroups(
 ProductGroupDao.getActiveProductGroups(IdentifierFactories.create(), dbConnection)
		
);
} catch (ConfigException3 e) {
e.printStackTrace();

} catch (DbException e) {
				e.printStackTrace();
			} catch (ConnectionException e) {
				System.out.println("W trybie mode.SYNCHRONIZATION na UPDATE powino sie wysypac \n jest tryb: "+mode);
				e.printStackTrace();
}
	}


}
