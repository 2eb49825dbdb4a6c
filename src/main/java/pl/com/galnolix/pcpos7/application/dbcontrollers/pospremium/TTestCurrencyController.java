/*
 * Runs a console check of currency storage against an ODBC data source. main sets up logging and
 * PremiumRegistry, opens one connection, then calls runCurrencyTest three times, each on a new
 * session with a different CurrencyWriteMode. Each run prints the currencies read since a fixed
 * date, inserts a currency, reads it back by id, updates it, inserts a second row under the next
 * integer id, lists all currencies and deletes both rows. All output goes through printCurrency
 * and printAllCurrencies. callCount is the only state shared between runs, and it goes into every
 * generated Code.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Random;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.CurrencyDbFactory;
import pl.com.galnolix.pos72db.CurrencyWriteMode;
import unnamed.ConnectionException2;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.DatePeriod;
import unnamed.DbConnection;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.Logger;
import unnamed.LoggerException;
import unnamed.LoggerFactory;
import unnamed.AmountFactory;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ConfigException3;

public class TTestCurrencyController {
    /**
     * Incremented first thing in each runCurrencyTest call, so the three runs started by main see
     * 1, 2 and 3, even when a run fails early.
     */
    static int callCount = 0;

    /**
     * Returns null when LoggerFactory.create throws; the exception is only printed.
     */
    private static Logger createLogger(){
        Logger logger = null;
        try {
            logger =    LoggerFactory.create("pl.com.galnolix.pcpos.log", "c:\\Projects\\PcPos7 Premium\\test_", 1048576, 16, Level.INFO);

        } catch (LoggerException ex) {
            ex.printStackTrace();
        }
        return logger;
    }
    public static void main(String[] args) {
        Logger logger = createLogger();
        logger.log(Level.INFO, "Rozpocz\u0119cie pracy, Test bazy Premium ");
        // Both registry calls happen before the connection is opened, so they are in place before
        // any run touches the database.
        PremiumRegistry.setConnection(logger);
        PremiumRegistry.setDialect(IdentifierFactories.create());
        try{
            String connectionStr = "jdbc:odbc:pcposdemo";
            String userName = "dba";
            String password = "DB_PASSWORD";

            // The bridge driver class is loaded by name before DriverManager.getConnection; a
            // ClassNotFoundException here skips all three runs.
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            // This one connection serves every run; each run gets its own session from
            // openSession, and close is reached only after the last run returns.
            DbConnection connection = DbConnectionFactory.create(DriverManager.getConnection(connectionStr, userName, password), 10, "Baza testowa", 1,null);

            System.out.println("moze sie wysypac na unikalnosci kodu");
            System.out.println("****na INSERT z ID  powinien/moze wyrzucic blad gdy WriteMode.NORMAL");
            // Each run catches its own exceptions, so a failure under one write mode still lets
            // the next mode run.
            runCurrencyTest(connection.openSession(), CurrencyWriteMode.NORMAL);
            System.out.println("****na UPDATE powinien wyrzucic blad gdy WriteMode.SYNCHRONIZATION");
            runCurrencyTest(connection.openSession(), CurrencyWriteMode.SYNCHRONIZATION);
            runCurrencyTest(connection.openSession(), CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK);
            connection.close();

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ConnectionException2 ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } 
        logger.log(Level.INFO, "Koniec pracy, Test bazy Premium ");
    }    
    static void runCurrencyTest(DbConnection3 dbConnection, CurrencyWriteMode currencyWriteMode)  {
        callCount++;
        Random rand = new Random();
        // nextInt(9999) yields 0 to 9998; joined with callCount it forms this run's codes, so
        // disSubFix 42 in the second run gives "*TEST422".
        int disSubFix  =rand.nextInt(9999);
        System.out.println("START: "+ currencyWriteMode.toString());
        try {     
            IdentifierFactory identifierFactory = IdentifierFactories.create();
             // Prints a baseline listing of currencies read since 10 Aug 2007, before this run
             // writes anything.
             printAllCurrencies(CurrencyDbFactory.readAllSince(identifierFactory, dbConnection, true, DateUtils.parse("yyyyMMdd", "20070810")));
            DataMap currencyRecord = new DataMap();
            // The first record starts with a null identifier; refKey is then taken from the
            // CurrencyId of the record writeCurrency returns and used for the read, update and
            // delete below.
            currencyRecord.put("CurrencyId", RecordUtils.getNullIdentifier());
            currencyRecord.put("IsDeleted", false);
            currencyRecord.put("IsReadOnly", false);
            currencyRecord.put("Name", "VVVVV");
            currencyRecord.put("Rate", AmountFactory.of(10).toBigDecimal());
            currencyRecord.put("Code", "*TEST"+disSubFix+ callCount);
            currencyRecord.put("IsDefaultCurrency", false);
            currencyRecord.put("IsPayoutAllowed", false);
            // This one parsed period supplies Creation and LastUpdate for all three writes in the
            // run.
            DatePeriod period = DateUtils.parse("yyyyMMdd", "10070810");
            currencyRecord.put("Creation", DateUtils.toSqlDate(period));
            currencyRecord.put("LastUpdate", DateUtils.toSqlDate(period));
            System.out.println("dodanie wartosci do tabelki ");
            System.out.println("INSERT");   
            ProductRef2 refKey = CurrencyDbFactory.writeCurrency(currencyRecord,dbConnection,getLastIdQuery(),currencyWriteMode,false, false).getRef("CurrencyId");
     
            System.out.println("Czytanie po id:");
            printCurrency(CurrencyDbFactory.readById( identifierFactory,refKey, dbConnection, false));       
            System.out.println("Update");                                                               
            // The update map keeps the insert's Code, changes Name to "PLN" and carries refKey in
            // CurrencyId.
            currencyRecord = new DataMap();
            currencyRecord.put("CurrencyId", refKey);
            currencyRecord.put("IsDeleted", false);
            currencyRecord.put("IsReadOnly", false);
            currencyRecord.put("Name", "PLN");
            currencyRecord.put("Rate", AmountFactory.of(10).toBigDecimal());
            currencyRecord.put("Code", "*TEST"+disSubFix+ callCount);
            currencyRecord.put("IsDefaultCurrency", false);
            currencyRecord.put("IsPayoutAllowed", false);
            currencyRecord.put("Creation", DateUtils.toSqlDate(period));
            currencyRecord.put("LastUpdate", DateUtils.toSqlDate(period));
            CurrencyDbFactory.writeCurrency(currencyRecord,dbConnection,getLastIdQuery(),currencyWriteMode,false, false);

            printAllCurrencies(CurrencyDbFactory.readAll(identifierFactory, dbConnection, true));

            System.out.println("INSERT z id");   
            IdentifierFactory identifierFactory2 = IdentifierFactories.create();
            // The explicit id is the inserted id plus one, e.g. refKey 57 gives refKey2 58.
            ProductRef2 refKey2 = identifierFactory2.createIntIdentifier(identifierFactory2.getIntValue(refKey) + 1);
            currencyRecord = new DataMap();
            currencyRecord.put("CurrencyId", refKey2);
            currencyRecord.put("IsDeleted", false);
            currencyRecord.put("IsReadOnly", false);
            currencyRecord.put("Name", "PLN");
            currencyRecord.put("Rate", AmountFactory.of(10).toBigDecimal());
            // The "*TEST*" prefix differs from the first insert's "*TEST", so with disSubFix 42
            // and callCount 2 the codes are "*TEST422" and "*TEST*422".
            currencyRecord.put("Code", "*TEST*"+disSubFix + callCount);
            currencyRecord.put("IsDefaultCurrency", false);
            currencyRecord.put("IsPayoutAllowed", false);
            currencyRecord.put("Creation", DateUtils.toSqlDate(period));
            currencyRecord.put("LastUpdate", DateUtils.toSqlDate(period));
            CurrencyDbFactory.writeCurrency(currencyRecord,dbConnection,getLastIdQuery(),currencyWriteMode,false, false);
            printAllCurrencies(CurrencyDbFactory.readAll(identifierFactory, dbConnection, true));
            System.out.println("USUWANIE"+refKey.toString());
            // If an exception is thrown before this point, control jumps to the catches and the
            // rows written so far stay in the table.
            CurrencyDbFactory.delete(refKey, dbConnection, false);
            System.out.println("USUWANIE"+refKey2.toString());
            CurrencyDbFactory.delete(refKey2, dbConnection, false);              
        } catch (ConfigException3 ex) {
            ex.printStackTrace();
        } catch (RecordException ex) {
            ex.printStackTrace();
        } catch (DbException e) {
            e.printStackTrace();
        } 
    }  
    /**
     * Prints id, Name, Rate and IsDeleted on one line; if a getter throws, nothing of that line is
     * printed, only the stack trace.
     */
    static void printCurrency(DataRecord dataRecord) {
        try {    
            System.out.println(dataRecord.getRef("CurrencyId") + " "+
                            dataRecord.getString("Name")+ " "+
                            dataRecord.getAmount("Rate")+ " "+
                            dataRecord.getBoolean("IsDeleted"));
        } catch (RecordException e) { 
            e.printStackTrace();
        }
    }     
    /**
     * Drains the cursor with next and current; a RecordException ends the loop early, but the
     * closing message is still printed.
     */
    static void printAllCurrencies(RecordCursor recordCurrency) {
        try {
            while (recordCurrency.next()) {
                printCurrency(recordCurrency.current());
            }
        } catch (RecordException e) {
            e.printStackTrace();
        }
        System.out.println("koniec Czytanie wszystkich");    
    }
    // Query returning the identity generated by the last insert
    static String getLastIdQuery() {
        return  "Select @@IDENTITY as LastId" ;
    }
}
