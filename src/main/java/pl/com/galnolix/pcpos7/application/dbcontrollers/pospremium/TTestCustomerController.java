/*
 * Runs a console check of customer storage, with attached cards, against an ODBC data source. main
 * sets up logging and PremiumRegistry, opens one connection and calls runCustomerTest three times,
 * each on a new session and each with a different CurrencyWriteMode argument. Each run prints
 * customers from a delta cursor, inserts a customer with ten cards, updates it, reads it by id,
 * inserts a second customer under the next integer id, lists every customer, deletes both and
 * lists again. printCustomer and printAllCustomers produce all the output, and every write passes
 * the identity query from getLastIdQuery.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.CurrencyWriteMode;
import pl.com.galnolix.pos72db.CustomerDataExchange;
import unnamed.ConfigException3;
import unnamed.ConnectionException2;
import unnamed.DataList;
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
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.ValueType;

public class TTestCustomerController {
    /**
     * Returns null when LoggerFactory.create throws; the exception is only printed.
     */
    private static Logger createLogger(){
        Logger logger = null;
        try {
                logger=    LoggerFactory.create("pl.com.galnolix.pcpos.log", "c:\\Projects\\PcPos7 Premium\\test_", 1048576, 16, Level.INFO);
        } catch (LoggerException ex) {
             ex.printStackTrace();
        }
        return logger;
    }
    public static void main(String[] args) {
        Logger logger = createLogger();
        logger.log(Level.INFO, "Rozpocz\u0119cie pracy, Test bazy Premium ");
        // Registry setup comes before the connection is opened, so it is in place before any run.
        PremiumRegistry.setConnection(logger);
        PremiumRegistry.setDialect(IdentifierFactories.create());
        try{
            String connectionStr = "jdbc:odbc:pcposdemo";
            String userName = "dba";
            String password = "DB_PASSWORD";

            // The driver class is loaded before getConnection; a ClassNotFoundException here skips
            // all three runs.
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            DbConnection connection = DbConnectionFactory.create(DriverManager.getConnection(connectionStr, userName, password), 10, "Baza testowa", 1,null);
            System.out.println("****na INSERT z ID  powinien/moze wyrzucic blad gdy WriteMode.NORMAL");
            // Each run opens its own session and handles its own exceptions, so the later runs
            // still go ahead when an earlier one fails.
            runCustomerTest(connection.openSession(), CurrencyWriteMode.NORMAL);
            System.out.println("****na UPDATE powinien wyrzucic blad gdy WriteMode.SYNCHRONIZATION");
            runCustomerTest(connection.openSession(), CurrencyWriteMode.SYNCHRONIZATION);
            runCustomerTest(connection.openSession(), CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK);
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
    
    static void runCustomerTest(DbConnection3 dbConnection, CurrencyWriteMode currencyWriteMode)  {
        try {  
            IdentifierFactory identifierFactory = IdentifierFactories.create();
            // This period, 1 Aug 2007, is used only for the delta cursor; period is reassigned
            // further down, before the writes.
            DatePeriod period = DateUtils.parse("yyyyMMdd", "20070801");
            System.out.println(period.toString());
            // Prints the baseline listing before this run writes anything.
            printAllCustomers(CustomerDataExchange.openCustomerDeltaCursor(dbConnection, true, false,false,true,period,identifierFactory));
            DataMap objCustomer = new DataMap();
            Object key = null;
            // The new customer starts with a null identifier; keyCust is later read from the
            // CustomerId of the record writeCustomer returns.
            objCustomer.put("CustomerId",identifierFactory.createNullIdentifier());
            objCustomer.put("IsDeleted", false);
            objCustomer.put("Name", "nXXXX");
            objCustomer.put("City","cXXXX" );
            objCustomer.put("ZIPCode", "zXXXX");
            objCustomer.put("Street", "sXXXX");
            objCustomer.put("House", "hXXXX");
            objCustomer.put("BankName", "bXXXX");
            objCustomer.put("BankAccount", "baXXXX");
            objCustomer.put("NIP", "niXXXX");
            objCustomer.put("PhoneNumber", "pnXXXX");
            objCustomer.put("Email", "eXXXX");    
            // The reassigned period supplies Creation and LastUpdate for all three customer writes
            // in this run.
            period = DateUtils.parse("yyyyMMdd", "10070810");
            objCustomer.put("Creation", DateUtils.toSqlDate(period));
            objCustomer.put("LastUpdate", DateUtils.toSqlDate(period));
            System.out.println("zapis samej wartosci: CustomerWrite");                                               
            // The list holds STRUCT values: ten card maps, each with a null CustomerCardId and
            // codes "aa0" through "aa9".
            DataList tab = new DataList(ValueType.STRUCT); 
            for(int f =0; f<10;f++){
                DataMap obj = new DataMap();
                obj.put("CustomerCardId",identifierFactory.createNullIdentifier());
                obj.put("IsDeleted",false);
                obj.put("CardCode","aa"+f );
                // Each card gets one Date, taken when its map is built, and uses it for Date,
                // ValidFrom and ValidUntil alike.
                java.util.Date date =new Date();
                obj.put("Date",date);
                obj.put("ValidFrom",date);
                obj.put("ValidUntil",date);
                obj.put("Lock",true);
                // The cast sets the static type of the null argument, which decides which put
                // overload Java picks when several could accept it.
                obj.put("AccountId", (ProductRef2) null);
                try {
                    // A card that fails to add is reported and skipped, and the loop goes on, so
                    // tab may end up with fewer than ten entries.
                    tab.add(obj);
                } catch (RecordException ex) {
                     ex.printStackTrace();
                }
            
        }     System.out.println("tabl" + tab.size());
        objCustomer.put("Cards",tab);
            System.out.println(" INSERT ");                                                               
            // keyCust is used afterwards for the update, the read by id, the next-id arithmetic
            // and the first delete.
            ProductRef2 keyCust = CustomerDataExchange.writeCustomer(objCustomer,dbConnection, getLastIdQuery(), false,false, identifierFactory,false,0).getRef("CustomerId");
        
        // The update map carries keyCust and changes Name, ZIPCode, House, BankAccount,
        // PhoneNumber and Email; it keeps the period from the insert.
        objCustomer = new DataMap();
            objCustomer.put("CustomerId",keyCust);
            objCustomer.put("IsDeleted", false);
            objCustomer.put("Name", "nYYYY");
            objCustomer.put("City","cXXXX" );
            objCustomer.put("ZIPCode", "zYYY");
            objCustomer.put("Street", "sXXXX");
            objCustomer.put("House", "hYYYY");
            objCustomer.put("BankName", "bXXXX");
            objCustomer.put("BankAccount", "baYYYY");
            objCustomer.put("NIP", "niXXXX");
            objCustomer.put("PhoneNumber", "insert");
            objCustomer.put("Email", "insert");
            objCustomer.put("Creation", DateUtils.toSqlDate(period));
            objCustomer.put("LastUpdate", DateUtils.toSqlDate(period));
            // The same DataList object that went with the insert is attached again.
            objCustomer.put("Cards",tab);
            
        System.out.println(" UPDATE ");                                                               
    CustomerDataExchange.writeCustomer(objCustomer,dbConnection, getLastIdQuery(), false, false, identifierFactory,false,0);

    System.out.println("Czytanie po id :CustomerReadById");
        // Reading back after the update prints the stored customer together with its card list.
        printCustomer(CustomerDataExchange.readCustomerById(keyCust, dbConnection,identifierFactory, false, false));
              
        System.out.println("INSERT z id");                                                               

        // The next integer id: keyCust 120 gives keyCust2 121.
        ProductRef2 keyCust2 = identifierFactory.createIntIdentifier(identifierFactory.getIntValue(keyCust) + 1);

            // Unlike the insert and update maps, this third map has no Cards entry.
            objCustomer = new DataMap();
            objCustomer.put("CustomerId",keyCust2);
            objCustomer.put("IsDeleted", false);
            objCustomer.put("Name", "nYYYY");
            objCustomer.put("City","cXXXX" );
            objCustomer.put("ZIPCode", "zYYY");
            objCustomer.put("Street", "sXXXX");
            objCustomer.put("House", "hYYYY");
            objCustomer.put("BankName", "bXXXX");
            objCustomer.put("BankAccount", "baYYYY");
            objCustomer.put("NIP", "niXXXX");
            objCustomer.put("PhoneNumber", "pnYYYY");
            objCustomer.put("Email", "update");
            objCustomer.put("Creation", DateUtils.toSqlDate(period));
            objCustomer.put("LastUpdate",DateUtils.toSqlDate(period));
            CustomerDataExchange.writeCustomer(objCustomer,dbConnection, getLastIdQuery(), false,false, identifierFactory,false,0);  

           // Lists every customer, so both inserted rows can be seen before the deletes.
           printAllCustomers(CustomerDataExchange.openAllCustomersCursor(false, false, dbConnection, identifierFactory));

        System.out.println("USUWANIE"+keyCust.toString());   

          // If an exception is thrown before this point, control goes to the catches and the rows
          // written so far remain.
          CustomerDataExchange.deleteCustomerById(keyCust, dbConnection, false,identifierFactory);   
        System.out.println("USUWANIE"+keyCust2.toString());    
          CustomerDataExchange.deleteCustomerById(keyCust2, dbConnection, false,identifierFactory);  

          // The second listing, after both deletes, shows the table as the run leaves it.
          printAllCustomers(CustomerDataExchange.openAllCustomersCursor(false, false, dbConnection, identifierFactory));    
        } catch (ConfigException3 ex) {
            ex.printStackTrace();
        } catch (RecordException ex) {
            ex.printStackTrace();
        } catch (DbException e) {
            e.printStackTrace();
        } 
    }  
    /**
     * Prints the customer fields on one line, then the card count, then one line per card; a
     * RecordException stops printing at the getter that fails.
     */
    static void printCustomer(DataRecord dataRecord) {
        try {    
            System.out.println(dataRecord.getRef("CustomerId") + " "+
                            dataRecord.getBoolean("IsDeleted")+ " "+
                            dataRecord.getString("Name")+ " "+
                            dataRecord.getString("City")+ " "+
                            dataRecord.getString("ZIPCode")+ " "+
                            dataRecord.getString("Street")+ " "+
                            dataRecord.getString("House")+ " "+
                            dataRecord.getString("BankName")+ " "+
                            dataRecord.getString("BankAccount")+ " "+
                            dataRecord.getString("NIP")+ " "+
                            dataRecord.getString("PhoneNumber")+ " "+
                            dataRecord.getString("Email")+
                            dataRecord.getDate("Creation")+ " "+
                            dataRecord.getDate("LastUpdate")
                    );  
            RecordList cards = dataRecord.getList("Cards");
            System.out.println("cards "+ cards.size());
            for(int f =0;f<cards.size();f++){
                // Each Cards entry is cast to DataRecord before its fields are read.
                DataRecord rec = (DataRecord) cards.get(f);
                 System.out.println(rec.getRef("CustomerCardId") + " "+
                            rec.getRef("CustomerId")+ " "+
                            rec.getBoolean("IsDeleted")+ " "+
                            rec.getString("CardCode")+ " "+
                            rec.getDate("ValidFrom") + " "+
                            rec.getDate("Date"));
            }
        }
        catch (RecordException ex) {
            ex.printStackTrace();
        }
    }
        /**
         * Prints a header, drains the cursor with next and current, and prints a closing line even
         * when a RecordException ends the loop early.
         */
        static void printAllCustomers(RecordCursor recordCurrency) {
        System.out.println("Czytanie wszystkich:");
        try {
            while (recordCurrency.next()) {
                printCustomer(recordCurrency.current());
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
