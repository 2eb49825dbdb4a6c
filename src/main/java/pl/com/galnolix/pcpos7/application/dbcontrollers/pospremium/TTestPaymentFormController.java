/*
 * Exercises PaymentFormDao by running one scripted sequence of reads and writes once for each
 * CurrencyWriteMode. main configures logging and PremiumRegistry, opens an ODBC connection and
 * calls runWriteTests three times, each with its own session from openSession. runWriteTests reads
 * forms changed since a fixed date, inserts a form, updates it by the id the insert returned and
 * reads it back by that id. It then inserts another form with an explicitly chosen id, lists all
 * forms and deactivates the first one twice. printPaymentForms drains a cursor through
 * printPaymentForm, and getLastIdQuery supplies the identity query that each write receives.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.CurrencyWriteMode;
import pl.com.galnolix.pos72db.PaymentFormDao;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import unnamed.LoggerException;
import unnamed.LoggerFactory;
import unnamed.Logger;
import unnamed.ConfigException3;
import unnamed.ConnectionException2;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.DatePeriod;
import unnamed.DateUtils;

public class TTestPaymentFormController {
    
     /**
      * Returns null when LoggerFactory.create throws, after printing the stack trace.
      */
     private static Logger createLogger(){
         Logger logger = null;
         try {
             logger = LoggerFactory.create( "pl.com.galnolix.pcpos.log", "c:\\Projects\\PcPos7 Premium\\test_", 1024*1024, 16, Level.INFO );
         } catch(LoggerException ex) {
             ex.printStackTrace();
         }                  
         return logger;
     }
     /**
      * @param args the command line arguments
      */
     public static void main(String[] args) {
         Logger logger = createLogger(); 
         logger.log( Level.INFO, "Rozpocz\u0119cie pracy, Test bazy Premium " );

         PremiumRegistry.setConnection(logger);
         PremiumRegistry.setDialect(  IdentifierFactories.create());
         
         
         
        try {
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            
            Connection dbConn = DriverManager.getConnection("jdbc:odbc:pcposdemo", "dba", "<db-password>");
            DbConnection dbConnection = DbConnectionFactory.create(dbConn,10,"Baza testowa",1,null); 

            // The printed lines state the error each mode is expected to raise. runWriteTests
            // catches its own exceptions, so a failure under one mode does not stop the next mode
            // from running.
            System.out.println("****na INSERT z ID  powinien/moze wyrzucic blad gdy WriteMode.NORMAL");
            runWriteTests(dbConnection.openSession(), CurrencyWriteMode.NORMAL);
            System.out.println("****na UPDATE powinien wyrzucic blad gdy WriteMode.SYNCHRONIZATION");
            runWriteTests(dbConnection.openSession(), CurrencyWriteMode.SYNCHRONIZATION);
            // SYNCHRONIZATION_WITH_CHECK runs without a printed expectation line.
            runWriteTests(dbConnection.openSession(), CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK);
                
           dbConnection.close(); 
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (ConnectionException2 ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
           ex.printStackTrace();
        }       

         logger.log( Level.INFO, "Koniec pracy, Test bazy Premium " ); 

                        
     }
   
     /**
      * Builds the whole line before printing, so a RecordException from any getter prints the
      * stack trace and no partial line.
      */
     static void printPaymentForm(DataRecord aRecord) { 
         try {
             System.out.println(aRecord.getId("PaymentFormId") + " "
                               +aRecord.getString("Name") + " " 
                               +aRecord.getBoolean("IsDeleted") + " "
                               +aRecord.getBoolean("IsChangeAllowed") + " "
                               +aRecord.getInt("Type")
                               +aRecord.getDate("Creation") + " "
                               +aRecord.getDate("LastUpdate"));
         } catch(RecordException ex) {
             ex.printStackTrace();
         }
     }

     /**
      * The steps depend on one another: the id from the first write feeds the update, the read by
      * id, the explicit-id insert and both deactivations. Any ConfigException3, RecordException or
      * DbException ends the remaining steps of this run and is printed, and the caller carries on.
      */
     static void runWriteTests(DbConnection3 aConnection, CurrencyWriteMode aWriteMode) {

         try {
             // tworzenie daty 20070801
            DatePeriod datePeriod = DateUtils.parse("yyyyMMdd","20070801");
            // tworzenie referencji PaymentFormId 1
            IdentifierFactory idMapper = IdentifierFactories.create();
            ProductRef2 record = idMapper.createIntIdentifier(1);  
            
            System.out.println(datePeriod.toString());
            
            // printPaymentForms consumes the cursor from this read, and later reads replace it.
            RecordCursor paymentFormRec = PaymentFormDao.readPaymentFormsSince(PremiumRegistry.getDialect(), aConnection, true, datePeriod, record, true);
            printPaymentForms(paymentFormRec);
     
    
             // ----------------------------------------
             // 1. utworzenie i zapis rekordu 
             // ----------------------------------------            
             DataMap rec = new DataMap();
             // The first write already carries identifier 1 rather than leaving the id unset.
             rec.put("PaymentFormId", record);
             rec.put("IsDeleted", false);
             rec.put("IsReadOnly", false);
             rec.put("Name", "123");
             rec.put("IsChangeAllowed", true);
             rec.put("Type", 1);
             rec.put("Creation", DateUtils.fromDate(datePeriod).toDate());
             rec.put("LastUpdate", DateUtils.fromDate(datePeriod).toDate());

             System.out.println("zapis samej wartosci: paymentFormWrite");
             DataRecord sndRec = PaymentFormDao.writePaymentForm(PremiumRegistry.getDialect(), rec, aConnection, getLastIdQuery(), aWriteMode, false, false);

     
             // Later steps use the id from the returned record, not the identifier 1 passed in, so
             // they follow whatever row the write produced.
             ProductRef2 id = sndRec.getId("PaymentFormId");

             
             // ----------------------------------------
             // 2. aktualizacja rekordu 
             // ----------------------------------------            
             DataMap updateRecord = new DataMap();
             updateRecord.put("PaymentFormId", id);
             updateRecord.put("IsDeleted", false);
             updateRecord.put("IsReadOnly", false);
             updateRecord.put("Name", "insert");
             updateRecord.put("IsChangeAllowed", true);
             updateRecord.put("Type", 1);
             updateRecord.put("Creation", DateUtils.fromDate(datePeriod).toDate());
             updateRecord.put("LastUpdate", DateUtils.fromDate(datePeriod).toDate());

            System.out.println("UPDATE " + id.toString() + ": vatRateWrite");
            // The same writePaymentForm call serves as an update here. The only differences from
            // the first write are the id taken from the returned record and the Name value.
            PaymentFormDao.writePaymentForm(PremiumRegistry.getDialect(), updateRecord, aConnection, getLastIdQuery(), aWriteMode, false, false);

             
             
            
            // ----------------------------------------
            // 3. Pobranie danych po Id
            // ----------------------------------------         
            
            System.out.println("Czytanie po id :paymentFormReadById");
            // Reads back the row by the id from the first write, after the update step has run.
            DataRecord rcrd = PaymentFormDao.readPaymentFormById(PremiumRegistry.getDialect(), id, aConnection);
            printPaymentForm(rcrd);

            // ----------------------------------------
            // 4. Wstawienie z ustawionym juz ID
            // ----------------------------------------            
            DataMap recInsert = new DataMap();
            System.out.println("INSERT z id");
            idMapper = IdentifierFactories.create();

            // The explicit id is one above the saved one: for example, a saved id of 7 gives 7 + 1
            // = 8, computed through getIntValue and wrapped back by createIntIdentifier.
            recInsert.put("PaymentFormId", idMapper.createIntIdentifier(idMapper.getIntValue(id )+1));
            recInsert.put("IsDeleted", false);
            recInsert.put("IsReadOnly", false);
            recInsert.put("Name","update");
            recInsert.put("IsChangeAllowed",true);
            recInsert.put("Type",1);
            recInsert.put("Creation", DateUtils.fromDate(datePeriod).toDate());
            recInsert.put("LastUpdate", DateUtils.fromDate(datePeriod).toDate());
         
            PaymentFormDao.writePaymentForm(PremiumRegistry.getDialect(),recInsert, aConnection,getLastIdQuery(),aWriteMode,false,false);
            
            
            // ----------------------------------------
            // 5. Pobranie wszystkich
            // ----------------------------------------                             
            System.out.println("Czytanie wszystkich: vatRateReadListForBuffer");
            paymentFormRec = PaymentFormDao.readAllPaymentForms(PremiumRegistry.getDialect(), aConnection,true);
            printPaymentForms(paymentFormRec);

            // ----------------------------------------
            // 6. Deaktywacja
            // ----------------------------------------                             
            PaymentFormDao.deactivatePaymentForm(PremiumRegistry.getDialect(), id, aConnection,false);
            // If the repeated deactivation throws a DbException, the final listing is skipped for
            // this run.
            PaymentFormDao.deactivatePaymentForm(PremiumRegistry.getDialect(), id, aConnection,false);//powtornie
            paymentFormRec = PaymentFormDao.readAllPaymentForms(PremiumRegistry.getDialect(), aConnection,true);
            printPaymentForms(paymentFormRec);
         
         } catch(ConfigException3 ex) {
            ex.printStackTrace();
         } catch(RecordException ex) {
            ex.printStackTrace();
         } catch(DbException ex) {
             ex.printStackTrace();
         }
     }
     
   /**
    * Loops until next returns false; a RecordException stops the loop early, yet the closing
    * message is still printed.
    */
   static void printPaymentForms(RecordCursor aCursor) {
        try {
            while(aCursor.next())
                printPaymentForm(aCursor.getRecord());
        } catch(RecordException ex) {
            ex.printStackTrace();
        }
        System.out.println("koniec Czytanie wszystkich");
    }
     static String getLastIdQuery(){
            return "Select @@IDENTITY as LastId";
     }
}
