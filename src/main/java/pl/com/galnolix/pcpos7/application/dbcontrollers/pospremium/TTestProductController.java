/*
 * Runs a console check of product reads and writes against an ODBC database, once per currency
 * write mode. main sets up logging and the shared PremiumRegistry, opens one connection and calls
 * runProductTests for NORMAL, SYNCHRONIZATION and SYNCHRONIZATION_WITH_CHECK in that order, each
 * on a fresh session. Each run prints products through printAllProducts and printProduct. It then
 * inserts a product, updates it, and writes a third record whose ProductId is set to the inserted
 * id plus one. Results and failures go to standard output, not to assertions.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.CurrencyWriteMode;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.ConfigException3;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DatabaseException;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.Logger;
import unnamed.LoggerException;
import unnamed.LoggerFactory;
import unnamed.ProductRef2;
import unnamed.ReadException;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.RecordUtils;
import unnamed.ValueType;

public class TTestProductController {
	/**
	 * Builds the logger from a fixed log name and file path prefix, the values 1024 * 1024 =
	 * 1,048,576 and 16, and INFO level. If LoggerFactory throws, the trace is printed and null is
	 * returned.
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
		// The logger and a new identifier factory are stored in PremiumRegistry before any
		// database work. runProductTests reads the factory back through
		// PremiumRegistry.getDialect() for every write.
		PremiumRegistry.setConnection(logger);
		PremiumRegistry.setDialect(IdentifierFactories.create());
		DbConnection connection;

		try {
			// Loading the JDBC-ODBC bridge class registers it with DriverManager, so the jdbc:odbc
			// URL on the next line can be resolved. If the class is absent, a
			// ClassNotFoundException is caught below.
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			// The raw JDBC connection is wrapped by DbConnectionFactory.create, and all three test
			// runs share this one wrapper.
			connection = DbConnectionFactory.create(DriverManager.getConnection("jdbc:odbc:"+"pcposdemo", "dba", "DB_PASSWORD"), 10, "Baza testowa", 1,null);
			System.out.println("****na INSERT z ID  powinien/moze wyrzucic blad gdy WriteMode.NORMAL");
			// Each mode gets its own session from openSession. runProductTests catches its own
			// checked failures, so a failure in one mode still lets the next mode run. The printed
			// banners state which step is expected to fail in which mode.
			runProductTests(connection.openSession(), CurrencyWriteMode.NORMAL);
			System.out.println("****na UPDATE powinien wyrzucic blad gdy WriteMode.SYNCHRONIZATION");

			runProductTests(connection.openSession(),CurrencyWriteMode.SYNCHRONIZATION);
			runProductTests(connection.openSession(),CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK);
			// Closing is skipped when any of the caught exceptions is thrown earlier in this try
			// block.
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
	 * Prints one product: a line of its scalar fields, then one line per Barcodes entry, its
	 * nested VatRate record, and the Cat reference of each Categories entry. A RecordException at
	 * any field prints the trace and stops the rest of the output for this product only.
	 */
	static void printProduct(DataRecord product){
		try {
			System.out.println("*****************************************************************");
			
			System.out.println(product.getRef("ProductId")+ " "+product.getBoolean("IsDeleted")+ " "+product.getBoolean("IsReadOnly")+ " "+
					product.getString("Name")+product.getRef("VatRateId")+ " "+product.getRef("UnitNameId")+ " "+
					product.getRef("PackageId")+ " "+product.getRef("ProductGroupId")
					+ " "+product.getAmount("Price1")+ " "+product.getAmount("Price2")+ " "+
					product.getAmount("Price3")+ " "+product.getAmount("Price4")
					+ " "+product.getAmount("PricePurchase")+ " "+product.getInt("Type")+ " "+
					product.getInt("PriceModifyLevel")+ " "+	product.getString("PKWIU")+ " "+
					product.getInt("IsExisable")	+ " "+
					product.getInt("IsSeparateFiscalPrinter")+ " "+
					product.getString("AbbrevName")	+ " "+
					product.getInt("KitchenPrinterNumber")+ " "+
					product.getAmount("Quantity")+ " "+
					product.getDate("Creation")+ " "+product.getDate("LastUpdate")	
					 );
			System.out.println("Barcodes:");
			RecordList list=product.getList("Barcodes");
			for(int i=0;i<list.size();i++){
				DataRecord db=(DataRecord) list.get(i);
				System.out.println(db.getString("Code")+ " "+db.getRef("ProductId")+ " "+db.getBoolean("IsDefault")+ " "+db.getAmount("Multiplier")	 );
			}
			System.out.println("VatRate:");
			// VatRate is a nested record on the product, separate from the VatRateId reference
			// printed above. Its id, value and flags go on one line.
			DataRecord data=product.getRecord("VatRate");
			System.out.println(data.getRef("VatRateId")+" "+
						data.getAmount("Value")+" "+data.getBoolean("IsTaxFree")+" "+
						data.getBoolean("IsDeleted")+" "+data.getBoolean("IsReadOnly"));
			System.out.println("Categories");
			list=product.getList("Categories");
			for(int i=0;i<list.size();i++){
				DataRecord data1=(DataRecord) list.get(i);
				System.out.println(data1.getRef("Cat")+" ");
			}
		} catch (RecordException e) {
			e.printStackTrace();
		}
	}
		
/**
 * Drains the cursor and prints each record with printProduct. A RecordException from hasNext or
 * nextRecord ends the whole loop. Failures inside printProduct are caught there, so the loop goes
 * on to the next record.
 */
static void printAllProducts(RecordCursor cursor){
	
	System.out.println("Czytanie   wszystkich: productReadListForBuffer");
	try {
		while(cursor.hasNext()){
		DataRecord product1=cursor.nextRecord();	
			
		printProduct(product1);
		}
	} catch (RecordException e) {
		
		e.printStackTrace();
	}
	System.out.println("koniec Czytanie wszystkich");
}

	/**
	 * Runs one read, insert, update and explicit-id write sequence in the given mode on one
	 * session. The steps depend on their order: the update and the third write both use the
	 * ProductId returned by the insert. Any caught checked exception prints its trace and skips
	 * the remaining steps of this run.
	 */
	static void runProductTests(DbConnection3 dbConnection,CurrencyWriteMode mode) {
		System.out.println("START "+mode.toString());
		try {

			ProductRef2  id;
		
			// Parsed with pattern yyyyMMdd, so 20060701 is 1 July 2006. It is passed as the date
			// argument of readProductsChangedSince, whose cursor is printed before any write.
			DatePeriod fromDate = DateUtils.parse("yyyyMMdd","20060701");
			System.out.println("wypisz od daty"+fromDate.toString());
			
	//test read all	
			printAllProducts(
						ProductDbAccess.readProductsChangedSince(IdentifierFactories.create(), 
			 					    dbConnection,
							        true, 
							        fromDate, 
							        null, 
							        false, 
							        null,
							        false,
							        null,
							        false,
							        false,
							        false
							        )
							 );
		
		
//test create map maj unikalne pola id id		
			int productType=1;
			int priceModifyLevel=2;
			int isExisable=3;
			int isSeparateFiscalPrinter=4;
			int kitchenPrinterNumber=8;
			IdentifierFactory idFactory=IdentifierFactories.create();
			idFactory.createIntIdentifier(1);
			DataMap data=new DataMap();
			// The identifier with int value 1 serves as VatRateId, UnitNameId and ProductGroupId
			// in both the insert map and the update map.
			ProductRef2 defaultRef=idFactory.createIntIdentifier(1);
			
			// Amount 16 is converted to BigDecimal and used for all four gross prices,
			// Price1Brutto to Price4Brutto, in every map.
			Amount price=AmountFactory.of(16);
			// A null identifier goes in ProductId for the insert. The id actually stored is taken
			// from the record that writeProduct returns.
			data.put("ProductId", RecordUtils.getNullIdentifier());
			data.put("IsDeleted", false);
			data.put("IsReadOnly", false);
			data.put("Name", "123");
			data.put("VatRateId", defaultRef);
			data.put("UnitNameId", defaultRef);
			data.put("ProductGroupId", defaultRef);
			data.put("Price1Brutto", price.toBigDecimal());
			data.put("Price2Brutto", price.toBigDecimal());
			data.put("Price3Brutto", price.toBigDecimal());
			data.put("Price4Brutto", price.toBigDecimal());
			data.put("Type", productType);
			data.put("PriceModifyLevel", priceModifyLevel);
			data.put("PKWIU", "zupa");
			data.put("IsExisable", isExisable);
			data.put("IsSeparateFiscalPrinter",isSeparateFiscalPrinter);
			data.put("KitchenPrinterNumber", kitchenPrinterNumber);
			data.put("AbbrevName", "X");
			data.put("DefaultBarcode", "xa");
			data.put("PackageId", RecordUtils.getNullIdentifier());

			// The same parsed date fills Creation and LastUpdate in all three maps.
			// DateUtils.fromDate(...).toDate() turns it into a java.util.Date.
			DatePeriod dp1=DateUtils.parse("yyyyMMdd", "10070810");

			data.put("Creation",DateUtils.fromDate( dp1).toDate());
			data.put("LastUpdate",DateUtils.fromDate( dp1).toDate());

			DataMap cat;

			// Although named categories, this list of ten structs is stored under Barcodes. The
			// loop runs i from 10 to 19, and each Code is a prefix, then i, then the current epoch
			// milliseconds. For example, i = 10 at time 1700000000000 gives c1101700000000000, so
			// codes differ within a run and between runs. Multiplier is 77 + i, so it ranges from
			// 87 to 96.
			DataList categories=new DataList(ValueType.STRUCT);
			for(int i=10;i<20;i++){
				cat=new DataMap();
				
				Date v=new Date();
				String value=String.valueOf("c1"+i+ v.getTime());
				cat.put("Code",value);
				cat.put("IsDefault", true);
				cat.put("Multiplier",AmountFactory.of(77+i).toBigDecimal());
				cat.put("PriceLevel", 1);
				cat.put("ProductName", "123");
				
			// A failing add prints its trace and leaves out only that barcode; the loop continues
			// with the next one.
			try {
				categories.add(cat);
			} catch (RecordException e) {
				
				e.printStackTrace();
			}
			}
			data.put("Barcodes", categories);
			
			System.out.println("INSERT");
			
			
			// Writes the insert map in the given mode, passing SQL that reads the last identity
			// value on the connection. ProductId of the returned record becomes id for the update
			// and the third write.
			id=ProductDbAccess.writeProduct(
					data,dbConnection,"Select @@IDENTITY as LastId",mode,false,PremiumRegistry.getDialect(),false).getRef("ProductId");
//test aplay update	
			DataMap map=new DataMap();
			map.put("ProductId",id);
			map.put("IsDeleted", false);
			map.put("IsReadOnly", false);
			map.put("Name", "zmieniony123");
			map.put("VatRateId", defaultRef);
			map.put("UnitNameId", defaultRef);
			map.put("ProductGroupId", defaultRef);
			map.put("Price1Brutto", price.toBigDecimal());
			map.put("Price2Brutto", price.toBigDecimal());
			map.put("Price3Brutto", price.toBigDecimal());
			map.put("Price4Brutto", price.toBigDecimal());
			map.put("Type", productType);
			map.put("PriceModifyLevel", priceModifyLevel);
			map.put("PKWIU", "zupa");
			map.put("IsExisable", isExisable);
			map.put("IsSeparateFiscalPrinter",isSeparateFiscalPrinter);
			map.put("KitchenPrinterNumber", kitchenPrinterNumber);
			map.put("AbbrevName", "X");
			map.put("DefaultBarcode", "Xc");

			map.put("Creation",DateUtils.fromDate( dp1).toDate());
			map.put("LastUpdate",DateUtils.fromDate( dp1).toDate());
			// ref41 holds identifier 1 and fills the references of the third write. PackageId here
			// is set to the product's own id.
			ProductRef2 ref41= idFactory.createIntIdentifier(1);
			map.put("PackageId",id);
			categories=new DataList(ValueType.STRUCT);
			
			for(int i=10;i<20;i++){
				cat=new DataMap();
				
				Date v=new Date();
				String value=String.valueOf("xs"+i+ v.getTime());
				cat.put("Code",value);
				cat.put("IsDefault", true);
				cat.put("Multiplier",AmountFactory.of(77+i).toBigDecimal());
				cat.put("PriceLevel", 1);
				cat.put("ProductName", "123");
				
			try {
				categories.add(cat);
			} catch (RecordException e) {
				
				e.printStackTrace();
			}
			}
			map.put("Barcodes", categories);
			
			System.out.println("UPDATE");
			
			ProductDbAccess.writeProduct(
					map,dbConnection,"Select @@IDENTITY as LastId",mode,false,PremiumRegistry.getDialect(),false);
			System.out.println("INSERT z id");
//test blad z id		
			
			IdentifierFactory idFactory1=IdentifierFactories.create();
			
			// The explicit id is the inserted id plus one; for example, an insert that got 57
			// makes nextId 58. Per the banner in main, this write may fail in NORMAL mode.
			ProductRef2 nextId=idFactory1.createIntIdentifier(idFactory1.getIntValue(id)+1);
			map=new DataMap();
			map.put("ProductId",nextId);
			map.put("IsDeleted", false);
			map.put("IsReadOnly", false);
			map.put("Name", "zmieniony123");
			map.put("VatRateId", ref41);
			map.put("UnitNameId", ref41);
			map.put("ProductGroupId", ref41);
			map.put("Price1Brutto", price.toBigDecimal());
			map.put("Price2Brutto", price.toBigDecimal());
			map.put("Price3Brutto", price.toBigDecimal());
			map.put("Price4Brutto", price.toBigDecimal());
			map.put("Type", productType);
			map.put("PriceModifyLevel", priceModifyLevel);
			map.put("PKWIU", "zupa");
			map.put("IsExisable", isExisable);
			map.put("IsSeparateFiscalPrinter",isSeparateFiscalPrinter);
			map.put("KitchenPrinterNumber", kitchenPrinterNumber);
			map.put("AbbrevName", "X");
			map.put("DefaultBarcode", "Xc");

			map.put("Creation",DateUtils.fromDate( dp1).toDate());
			map.put("LastUpdate",DateUtils.fromDate( dp1).toDate());
			idFactory.createIntIdentifier(1);
			map.put("PackageId",id);
			categories=new DataList(ValueType.STRUCT);
			
			for(int i=10;i<20;i++){
				cat=new DataMap();
				
				Date v=new Date();
				String value=String.valueOf("xs"+i+ v.getTime());
				cat.put("Code",value);
				cat.put("IsDefault", true);
				cat.put("Multiplier",AmountFactory.of(77+i).toBigDecimal());
				cat.put("PriceLevel", 1);
				cat.put("ProductName", "123");
				
			try {
				categories.add(cat);
			} catch (RecordException e) {
				
				e.printStackTrace();
			}
			}
			map.put("Barcodes", categories);
			// Third write with the explicit nextId; its returned record is not used.
			ProductDbAccess.writeProduct(map,dbConnection,"Select @@IDENTITY as LastId",mode,false,PremiumRegistry.getDialect(),false);
			
			
			
		} catch (ConfigException3 e) {
			e.printStackTrace();
		} catch (DatabaseException e) {
			e.printStackTrace();
		} catch (RecordException e) {
			e.printStackTrace();
		} catch (DbException e) {
			// The message names the mode in which the write failed (a connection error comes wrapped in a DbException). The remaining
			// steps for that mode are skipped.
			System.out.println("W trybie mode.SYNCHRONIZATION na UPDATE powino sie wysypac \n jest tryb: "+mode);
			e.printStackTrace();
		} catch (ReadException e) {
			e.printStackTrace();
		}
	}


}
