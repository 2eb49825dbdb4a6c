/*
 * Builds one sales document in memory and writes it through DbLibDocument.writeDocument, as a
 * console check against an ODBC data source. main sets up logging and PremiumRegistry, opens a
 * connection and fills the header totals. It then builds a CurrencyInfo list of five currency
 * entries, each with five payment forms, and a DocItems list of five items, and writes the
 * document on a new session. The currency and payment-form records are read from the database
 * while the lists are built, each read on its own session. connection.close is skipped when an
 * exception escapes the inner handlers.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.CurrencyDbFactory;
import pl.com.galnolix.pos72db.DbLibDocument;
import pl.com.galnolix.pos72db.PaymentFormDao;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DbConnection;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.Logger;
import unnamed.LoggerException;
import unnamed.LoggerFactory;
import unnamed.ProductRef2;
import unnamed.RecordException;
import unnamed.ValueType;

public class TTestDocumentController {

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
        // identifierFactory serves the currency and payment-form reads; a separate factory created
        // further down builds the identifiers placed in the document.
        IdentifierFactory identifierFactory = IdentifierFactories.create();
        Logger logger = createLogger();
        logger.log(Level.INFO, "Rozpocz\u0119cie pracy, Test bazy Premium ");
        PremiumRegistry.setConnection(logger);
        PremiumRegistry.setDialect(IdentifierFactories.create());
        try{
            String connectionStr = "jdbc:odbc:pcposdemo";
            String userName = "dba";
            String password = "DB_PASSWORD";

            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            DbConnection connection = DbConnectionFactory.create(DriverManager.getConnection(connectionStr, userName, password), 10, "Baza testowa", 1,null);
            try {
                
            DataMap map = new DataMap();
            
            IdentifierFactory factory = IdentifierFactories.create();
            
            
            // This single amount, 70200, fills every header total from TotalDiscount to
            // TotalPrepaid.
            Amount value = AmountFactory.of("70200");
            // The document is new (an empty DocId); its shift is the pair (shift 1, operator 1), as docWrite reads it.
            // Id 1 is used for every other reference here: POS, operator, shift, currency, payment
            // form, VAT rate and product. A currency and a payment form with id 1 must exist for
            // the reads below.
            ProductRef2 ref = factory.createIntIdentifier(1);
            
             map.put("DocId",factory.createNullIdentifier());
          
             map.put("DateTime", new Date());
              map.put("OperatorId", ref);
             map.put("CustomerCardCode", "as");
             map.put("PostalCode", "kot");
               
       
           
             map.put("TotalDiscount", value.toBigDecimal());
           
           
             map.put("TotalBrutto", value.toBigDecimal());
           
             map.put("TotalNetto", value.toBigDecimal());
            
             map.put("DepositSold", value.toBigDecimal());
          
             map.put("DepositReturned", value.toBigDecimal());
          
             map.put("TotalToPay", value.toBigDecimal());
             map.put("ShiftId", factory.createIntArrayIdentifier(1, 1));
             map.put("DocCounter", 1);
             map.put("TotalPrepaid", value.toBigDecimal());
          
            DataList tabCurs = new DataList(ValueType.STRUCT);
            // The five currency entries, f from 0 to 4, take amounts 77 through 81, so the entry
            // for f=2 carries 79 for rate, totals and change.
            for(int f =0; f<5;f++){
                DataMap objCur = new DataMap();
                // The currency with id 1 is read again on a new session in every iteration, and
                // its Code is copied into CurrencyCode.
                DataRecord aaa =CurrencyDbFactory.readById(identifierFactory, ref, connection.openSession(), true);
                
                System.out.println(aaa.getRef("CurrencyId"));
                objCur.put("Currency", aaa);
                objCur.put("CurrencyRate",AmountFactory.of(77+f).toBigDecimal());
                objCur.put("CurrencyCode",aaa.getString("Code"));
                objCur.put("Total",AmountFactory.of(77+f).toBigDecimal());
                objCur.put("TotalInCurrency", AmountFactory.of(77+f).toBigDecimal());
                objCur.put("Change", AmountFactory.of(77+f).toBigDecimal());
                objCur.put("ChangeInCurrency", AmountFactory.of(77+f).toBigDecimal());
    
                DataList tab = new DataList(ValueType.STRUCT); 
                // Each currency entry gets five payment forms whose Value uses the outer f, so all
                // five under f=2 carry 79 and differ only in Description, e.g. "Description2 3"
                // for ff=3.
                for(int ff =0; ff<5;ff++){
                    DataMap obj = new DataMap();
                    obj.put("Value",AmountFactory.of(77+f).toBigDecimal());
                    obj.put("ValueInCurrency",AmountFactory.of(77+f).toBigDecimal());
                    obj.put("Description","Description"+f +" "+ff );
  
                    // Payment form id 1 is read on a new session for every entry, 25 reads in all.
                    obj.put("PaymentForm", PaymentFormDao.readPaymentFormById(identifierFactory,ref,connection.openSession()));
                    tab.add(obj);
                }
                objCur.put("PaymentForms",tab);
                // A currency entry that fails to add is reported and skipped, and the loop
                // continues.
                try {
                    tabCurs.add(objCur);
                } catch (RecordException ex) {
                     ex.printStackTrace();
                }
            }     
         map.put("CurrencyInfo",tabCurs);



         DataList tab = new DataList(ValueType.STRUCT); 
        // Five document items take amounts 77 to 81 by f; each one points at VAT rate and product
        // id 1 and has Storno 1, IsReturn 0 and IsFuel false.
        for(int f =0; f<5;f++){
            DataMap obj = new DataMap();
            obj.put("VatRateId",ref);
            obj.put("VatRateTaxFree", 0);
            obj.put("VatRateValue",AmountFactory.of(77+f).toBigDecimal() );
            obj.put("ProductId",ref);
            obj.put("ProductType", 0 );
            obj.put("BasePrice", AmountFactory.of(77+f).toBigDecimal());
            obj.put("Price", AmountFactory.of(77+f).toBigDecimal() );
            obj.put("DiscountType", 0);
            obj.put("DiscountValue",AmountFactory.of(77+f).toBigDecimal() );
            obj.put("TotalDiscount",AmountFactory.of(77+f).toBigDecimal());
            obj.put("TotalBrutto", AmountFactory.of(77+f).toBigDecimal());
            obj.put("TotalNetto", AmountFactory.of(77+f).toBigDecimal());
            obj.put("TotalVat", AmountFactory.of(77+f).toBigDecimal());
            obj.put("Quantity", AmountFactory.of(77+f).toBigDecimal());
            obj.put("Storno", 1);
            obj.put("IsReturn", 0);
            obj.put("IsFuel", false);

            // Unlike tabCurs.add, a RecordException here is not caught per item; it goes to the
            // catch below, so writeDocument is never called.
            tab.add(obj);
        }
        map.put("DocItems",tab);
           
        try {
        DbLibDocument.writeDocument(map, connection.openSession(), "Select @@IDENTITY as LastId", ref, ref, true, null, true, false);
        } catch (ConnectionException ex) {
            // A ConnectionException from the write is rethrown as DatabaseException, with the
            // original exception as its cause.
            throw new DatabaseException(ex.getMessage(),ex);
            
        }

        } catch (RecordException ex) {
            ex.printStackTrace();
        } catch (DbException e) {
            e.printStackTrace();
        } 


            connection.close();

        } catch (SQLException | ConnectionException2 e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (DatabaseException ex) {
            ex.printStackTrace();
        } 

        logger.log(Level.INFO, "Koniec pracy, Test bazy Premium ");
    }    
}
