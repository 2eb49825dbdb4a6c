/*
 * Runs a manual end-to-end check of category storage through CategoryDbFactory, printing records
 * to the console. main prepares a logger, the PremiumRegistry settings and one ODBC connection,
 * then runs testCategory once per write mode on a new session. Each run lists categories changed
 * since a date, inserts one, reads it back and writes it twice more with nested CategoryValues. It
 * then lists all categories, inserts one with a chosen key and deletes both. Every factory call
 * passes the identifier factory stored in PremiumRegistry.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.CategoryDbFactory;
import pl.com.galnolix.pos72db.CurrencyWriteMode;
import unnamed.DbException;
import unnamed.ConfigException3;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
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
import unnamed.RecordList;
import unnamed.RecordUtils;
import unnamed.ValueType;

public class TTestCategoryContoller {

	/**
	 * Builds the rolling log used by main; if LoggerException is thrown, it prints the trace and
	 * returns null.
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

		// Registry settings must be in place before testCategory runs, because it reads the
		// dialect from PremiumRegistry on every factory call.
		PremiumRegistry.setConnection(logger);
		PremiumRegistry.setDialect(IdentifierFactories.create());

		try {
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			DbConnection dc;
			dc = DbConnectionFactory.create(
					DriverManager.getConnection("jdbc:odbc:pcposdemo", "dba",
							"PASSWORD"), 10, "Baza testowa", 1, null);

			System.out
					.println("****na INSERT z ID  powinien/moze wyrzucic blad gdy WriteMode.NORMAL");
			// Each write mode gets a fresh session from the shared connection, and the printed
			// notes state which step that mode is expected to reject.
			testCategory(dc.openSession(), CurrencyWriteMode.NORMAL);

			System.out
					.println("****na UPDATE powinien wyrzucic blad gdy WriteMode.SYNCHRONIZATION");
			testCategory(dc.openSession(), CurrencyWriteMode.SYNCHRONIZATION);
			
			testCategory(dc.openSession(),
					CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK);

			// Closed only if setup and the three runs finish without one of the exceptions caught
			// below; testCategory catches its own failures.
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
	 * Any exception from one step jumps to a catch below, so every later step of the run,
	 * including both deletes, is skipped.
	 */
	static void testCategory(DbConnection3 dc, CurrencyWriteMode writeMode) {
		DataMap p;
		System.out.println("START: " + writeMode.toString());
		try {

			DatePeriod measureDate = DateUtils.parse("yyyyMMdd", "20070806");
			System.out.println("Czytanie od daty " + measureDate.toString());
			// Listing before any write shows which categories already match the date filter at the
			// start of the run.
			printAllCategories(CategoryDbFactory.readCategoriesSinceLastUpdate(dc,true,
					measureDate, PremiumRegistry.getDialect()));
			
			p = new DataMap();
			// A null identifier rather than a real key; the key used from here on is taken from
			// the record the write returns.
			p.put("CategoryId",
					RecordUtils.getNullIdentifier());
			p.put("IsDeleted", false);
			p.put("IsReadOnly", false);
			p.put("Name", "zxc");

			DatePeriod now = DateUtils.parse("yyyyMMdd", "10070810");
			p.put("Creation", DateUtils.fromDate(now).toTimestamp());
			p.put("LastUpdate",DateUtils.fromDate(now).toTimestamp());

			System.out.println("INSERT categoryWrite");
			DataRecord v = CategoryDbFactory.writeCategory(p, dc,
					getLastIdQuery(), writeMode, false,
					PremiumRegistry.getDialect(), false);

			System.out.println("Czytanie po id :categoryReadById");
			ProductRef2 id = v.getRef("CategoryId");
			DataRecord r = CategoryDbFactory.readCategoryById(id, dc,
					PremiumRegistry.getDialect(), false);

			System.out.println("koniec Czytanie po id" + id.toString());
			printCategory(r);

			p = new DataMap();
			p.put("CategoryId", id);
			p.put("IsDeleted", false);
			p.put("IsReadOnly", false);
			p.put("Name","XXX");
			p.put("Creation",DateUtils.fromDate(now).toTimestamp());
			p.put("LastUpdate",DateUtils.fromDate(now).toTimestamp());
			
			// Each value's key is a two-int composite of the loop index and the category's int
			// key, e.g. index 10 with category 7 gives {10, 7]. Each pass builds a new one-element
			// list and puts it under CategoryValues, replacing the previous pass's list.
			for(int i = 10; i < 20; i++)
			{
				DataList l = new DataList(ValueType.STRUCT); 
				DataMap v2 = new DataMap();
//				my ustawiamy id tu ustawiamy id tyko dla ulatwienia
				IdentifierFactory g1 = IdentifierFactories.create();
				v2.put("CategoryValueId", g1.createIntArrayIdentifier(new int[]{i,g1.getIntValue(id)}));
				v2.put("Name","zyjesz"+i);
				l.add(v2);				   
				p.put("CategoryValues", l);
			}
			
			// This list replaces the one left by the loop, so the write receives a single value
			// whose identifier is null.
			DataList l = new DataList(ValueType.STRUCT); 
			DataMap v2 = new DataMap();
//			my ustawiamy id tu ustawiamy id tyko dla ulatwienia
			IdentifierFactory g1 = IdentifierFactories.create();
			v2.put("CategoryValueId", g1.createNullIdentifier());
			v2.put("Name","zyjeszXXXX");
			l.add(v2);				   
			p.put("CategoryValues", l);
			
			
			System.out.println("UPDATE " + id.toString() + ": vatRateWrite");
			// The same id as the insert, so this write targets the row just created.
			v = CategoryDbFactory.writeCategory(p, dc, getLastIdQuery(),
					writeMode, false, PremiumRegistry.getDialect(), false);

			p = new DataMap();
			p.put("CategoryId", id);
			p.put("IsDeleted", false);
			p.put("IsReadOnly", false);
			p.put("Name","X77");
			p.put("Creation",DateUtils.fromDate(now).toTimestamp());
			p.put("LastUpdate",DateUtils.fromDate(now).toTimestamp());
			
			for(int i = 30; i < 40; i++)
			{
				l = new DataList(ValueType.STRUCT); 
				v2 = new DataMap();
//				my ustawiamy id tu ustawiamy id tyko dla ulatwienia
				IdentifierFactories.create();
				// g1 is the factory created before the previous write; the result of the create
				// call above it is not kept.
				v2.put("CategoryValueId", g1.createIntArrayIdentifier(new int[]{i,g1.getIntValue(id)}));
				v2.put("Name","zyjesz"+i);
				l.add(v2);				   
				p.put("CategoryValues", l);
			}
			
			l = new DataList(ValueType.STRUCT); 
			v2 = new DataMap();
//			my ustawiamy id tu ustawiamy id tyko dla ulatwienia
			IdentifierFactories.create();
			v2.put("CategoryValueId", g1.createNullIdentifier());
			v2.put("Name","zyjeszXXXX");
			l.add(v2);				   
			p.put("CategoryValues", l);
			
			
			System.out.println("insert z id " + id.toString() + ": vatRateWrite");
			// The third write still uses the same id; the CategoryValues list it receives again
			// holds one value with a null identifier.
			v = CategoryDbFactory.writeCategory(p, dc, getLastIdQuery(),
					writeMode, false, PremiumRegistry.getDialect(), false);

			System.out.println("Czytanie wszystkich: vatRateReadListForBuffer");
			CategoryDbFactory.readAllCategories( PremiumRegistry
					.getDialect(), dc);

			// The second read is the one whose cursor is printed; the cursor from the first call
			// is not read.
			printAllCategories(CategoryDbFactory.readAllCategories(
					PremiumRegistry.getDialect(), dc));

			 System.out.println("INSERT z id");
				 
				// ustal numer id
				IdentifierFactory g = IdentifierFactories.create();
				// The chosen key is the inserted key's int value plus one, e.g. 41 gives 42.
				ProductRef2 newId = g.createIntIdentifier(g.getIntValue(id)+1);
				// ustaw Id ustalonego
				p = new DataMap();
				p.put("CategoryId", newId);
				p.put("IsDeleted", false);
				p.put("IsReadOnly", false);
				p.put("Name","X77");
				p.put("Creation",DateUtils.fromDate(now).toTimestamp());
				p.put("LastUpdate",DateUtils.fromDate(now).toTimestamp());
							 				
				v = CategoryDbFactory.writeCategory(p, dc, getLastIdQuery(), writeMode, false, PremiumRegistry.getDialect(), false);
								
				System.out.println("USUWANIE" + id.toString());
				// No inner try here, so a failed first delete skips the second and goes to the
				// outer catch.
				CategoryDbFactory.deleteCategoryById(id, dc, PremiumRegistry.getDialect(),false);
				CategoryDbFactory.deleteCategoryById(newId, dc, PremiumRegistry.getDialect(),false);
				
			
			
			System.out.println("STOP: " + writeMode.toString());
		} catch (ConfigException3 e) {
			e.printStackTrace();
		} catch (RecordException e) {
			e.printStackTrace();
		} catch (DbException e) {
			// This is printed for any DbException (the write wraps a connection error in one), whichever step raised it.
			System.out
					.println("W trybie mode.SYNCHRONIZATION na UPDATE powino sie wysypac \n jest tryb: "
							+ writeMode);
			e.printStackTrace();
		}
	}

	/**
	 * Prints the category line and then one line per nested CategoryValues record, each showing
	 * its CategoryId, CategoryValueId, IsDeleted and Name. A RecordException stops printing at the
	 * failing getter.
	 */
	static void printCategory(DataRecord r) {
		try {
			System.out.println(r.getRef("CategoryId") + " "
					+ r.getBoolean("IsDeleted") + " "
					+ r.getString("Name") + " "
					+ r.getDate("Creation") + " "
					+ r.getDate("LastUpdate"));
			RecordList v2 = r.getList("CategoryValues" );
			for(int i = 0; i < v2.size();i++)
			{
					DataRecord rec = (DataRecord)v2.get(i);
					System.out.println(rec.getRef("CategoryId") + " "
							+ rec.getRef("CategoryValueId") + " "
							+ rec.getBoolean("IsDeleted") + " "
							+ rec.getString("Name"));
			}
		} catch (RecordException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Drains the cursor, printing each category with its values. A RecordException ends the loop,
	 * but the closing line is still printed.
	 */
	static void printAllCategories(RecordCursor rc) {
		try {
			while (rc.hasNext()) {
				DataRecord r = rc.nextRecord();
				printCategory(r);
			}
		} catch (RecordException e) {
			e.printStackTrace();
		}

		System.out.println("koniec Czytanie wszystkich");
	}


	/**
	 * Selects the session's last generated identity value as column LastId; every writeCategory
	 * call receives this string.
	 */
	static String getLastIdQuery() {
		return "Select @@IDENTITY as LastId";
	}
}
