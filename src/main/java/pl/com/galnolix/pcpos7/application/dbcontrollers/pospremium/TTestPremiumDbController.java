/*
 * Runs three raw queries against an ODBC data source through DbConnectionFactory helpers. main
 * prints every OperatorShift row field by field and then prints three columns of the record that
 * querySingle returns from PosGroup. It then executes a parameterised update on OperatorShift and
 * prints the integer that execute returns. Each query runs on its own session from openSession,
 * and the connection is closed at the end of the outer try.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;

import unnamed.DataRecord;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.DocumentField;
import unnamed.IdentifierFactories;
import unnamed.LoggerException;
import unnamed.LoggerFactory;
import unnamed.Logger;
import unnamed.QueryOptions;
import unnamed.QueryOptions;
import unnamed.QueryParam2;
import unnamed.ConfigException3;
import unnamed.ConnectionException2;
import unnamed.RecordCursor;
import unnamed.RecordException;

public class TTestPremiumDbController {
     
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
         final Logger logger = createLogger();
         logger.log( Level.INFO, "Rozpocz\u0119cie pracy, Test bazy Premium " );

         PremiumRegistry.setConnection(logger);
         PremiumRegistry.setDialect(  IdentifierFactories.create());
         
         
        try {
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");

            Connection dbConn = DriverManager.getConnection("jdbc:odbc:PosPremiumTest", "dba", "sql");
            DbConnection dbConnection = DbConnectionFactory.create(dbConn,10,"Baza testowa",1,null); 

                 // No parameters are passed, and the cast gives the null options argument the
                 // static type QueryOptions.
                 RecordCursor rc = DbConnectionFactory.query(dbConnection.openSession(), "select * from OperatorShift", new ArrayList<QueryParam2>(), (QueryOptions)null, true);
                 
                
                // Prints one block per row: each field goes on its own line, and a single dash
                // separates the rows.
                while(rc.next()){
                    
                    DataRecord dr = rc.getRecord();
                    
                    Iterator<DocumentField> fields = dr.fieldIterator();
                    
                    while(fields.hasNext()){
                        DocumentField field = fields.next();
                        // The null test comes before the switch, so the Date cast and the
                        // DatePeriod conversion only see non-null values.
                        if(field.getValue() == null ){
                            System.out.println(field.getName() + " = null") ;
                        }else{
                        switch (field.getType()){
                            // DATE values are converted to DatePeriod and printed through its
                            // toString; every other type relies on string concatenation of the raw
                            // value.
                            case DATE:
                                        
                                DatePeriod dp = DateUtils.fromDate((Date) field.getValue());
                                System.out.println(field.getName() + " = " + dp.toString() ) ;
                                        
                                break;
                                
                            default :
                                
                                System.out.println(field.getName() + " = " +  field.getValue()) ;
                        }
                        }
                    }
                        
                    System.out.println("-");
                }
                 
                System.out.println("------------");
                // querySingle gives one DataRecord, and the three lines below read a raw value, a
                // string and an int column from it.
                DataRecord dr2 = DbConnectionFactory.querySingle(dbConnection.openSession(), "select * from PosGroup",new ArrayList<QueryParam2>(),(QueryOptions)null,"",true);                               
                System.out.println(dr2.getValue("PosGroupId")) ; 
                System.out.println(dr2.getString("Name")) ; 
                System.out.println(dr2.getInt("IsActive")) ; 
                
                
                String qry = "update OperatorShift set ShiftStop = ? where OperatorId = ? and ShiftId = ?"  ;
                
                // The update runs on a separate session rather than on the ones used by the reads.
                DbConnection3 conn2 = dbConnection.openSession();

                // ConfigException3 and DbException from the update are caught locally, so the
                // close call still runs.
                try {
                    ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
                    // Parameter indexes 1, 2 and 3 bind the placeholders in order: ShiftStop gets
                    // the parsed date and time, and OperatorId and ShiftId both get 1.
                    params.add(DbConnectionFactory.dateParam(1,DateUtils.parse("dd.MM.yyyy HH:mm", "29.06.2007 17:59")));
                    params.add(DbConnectionFactory.intParam(2,1));
                    params.add(DbConnectionFactory.intParam(3,1));
                    
                    
                    int newId = DbConnectionFactory.execute(conn2,qry,params,"",true);                                        
                    System.out.println("Nowo dodany id = " + newId) ;
                    
                } catch (ConfigException3 ex) {
                     ex.printStackTrace();
                } catch (DbException ex) {
                     ex.printStackTrace();
                }       
                            
           // An exception from either read query jumps to the outer handlers and skips this close.
           dbConnection.close(); 
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
           ex.printStackTrace();
        } catch (ConnectionException2 ex) {
            ex.printStackTrace();
        } catch (RecordException ex) {
            ex.printStackTrace();
        } catch (DbException ex) {
            ex.printStackTrace();
        }
        

         logger.log( Level.INFO, "Koniec pracy, Test bazy Premium " ); 

    }
}
