/*
 * Saves one daily fiscal report through FiscalReportDao as a standalone run against an ODBC data
 * source. main sets up a logger and PremiumRegistry, then opens a JDBC connection through the
 * JDBC-ODBC bridge and wraps it in a DbConnection. It builds a report map holding a list of five
 * VAT rows, saves it on a fresh session and closes the connection. Every checked exception is
 * printed and swallowed, so the closing log line is written whatever happens to the database work.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;

import unnamed.AmountFactory;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DbConnection;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.FiscalReportDao;
import unnamed.IdentifierFactories;
import unnamed.LoggerException;
import unnamed.LoggerFactory;
import unnamed.Logger;
import unnamed.Amount;
import unnamed.ConnectionException2;
import unnamed.ProductRef2;
import unnamed.RecordException;
import unnamed.ValueType;

public class TTestFiscalReportController { 
     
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
            // Loading the bridge driver class registers it with DriverManager before the
            // connection URL is resolved; a failure lands in the ClassNotFoundException handler.
            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            
            Connection dbConn = DriverManager.getConnection("jdbc:odbc:pcposdemo", "dba", "<db-password>");
            DbConnection dbConnection = DbConnectionFactory.create(dbConn,10,"Baza testowa",1,null); 
            try {
                DataMap map = new DataMap(); 
                IdentifierFactory idMapper = IdentifierFactories.create();
                ProductRef2 productRecord2 = idMapper.createIntIdentifier(1);  
               
                DataList dr2 = new DataList(ValueType.STRUCT);
                // Builds five rows with i from 0 to 4, so the amounts run from 77 to 81; for
                // example, i equal to 2 puts 79 in all three amount fields. A fresh DataMap on
                // each pass keeps the rows from sharing state.
                for(int i=0;i<5;i++){
                    DataMap map2 = new DataMap(); 
                    
                    map2.put("VatRateValue",AmountFactory.of(77+i).toBigDecimal());
                    map2.put("BruttoValue",AmountFactory.of(77+i).toBigDecimal());
                    map2.put("VatValue",AmountFactory.of(77+i).toBigDecimal());
                    map2.put("IsVatRateTaxFree", false);
                    try {
                        
                        // A RecordException is printed and the loop goes on, so the list can end
                        // up with fewer than five rows.
                        dr2.add(map2);
                    } catch (RecordException ex) {
                        ex.printStackTrace();
                    }
                }
                            
                map.put("FiscalValues",dr2);
                            
                try {
                    
                    // A DbException from the save is printed here, so control still reaches the
                    // close call.
                    FiscalReportDao.saveDailyReport(map,productRecord2, dbConnection.openSession(), "Select @@IDENTITY as LastId", false, idMapper);
              }catch(DbException ex){
                     ex.printStackTrace();
              }            
                
            } catch (DbException ex) {
                 ex.printStackTrace();
            }
           dbConnection.close(); 
        } catch (SQLException | ConnectionException2 ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
           ex.printStackTrace();
        }       

         logger.log( Level.INFO, "Koniec pracy, Test bazy Premium " ); 

                        
     }

}
