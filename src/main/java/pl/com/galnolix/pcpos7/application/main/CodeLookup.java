/*
 * Resolves a scanned code into a customer match or an item match, using the POS session and its
 * product catalog. findCustomer may convert the code through a card format, then finds the
 * customer by the raw code and reads the card value by the converted code. findItem first decodes
 * a weighted-item code, then returns the first catalog product found for it. Both methods return
 * null when nothing is found and wrap service failures in LookupException, so callers must handle
 * both outcomes.
 */
package pl.com.galnolix.pcpos7.application.main;

import java.util.logging.Level;

import unnamed.AppContext2;
import unnamed.Amount;
import unnamed.CardFormat;
import unnamed.CodeResolver;
import unnamed.CustomerQuery;
import unnamed.CustomerQueryFactory;
import unnamed.CustomerResult;
import unnamed.InvoiceParty;
import unnamed.ItemResult;
import unnamed.LookupException;
import unnamed.LotServiceException;
import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.NotFoundException;
import unnamed.PosSession;
import unnamed.ProductData;
import unnamed.ProductLookupException;
import unnamed.ProductRef2;
import unnamed.ProductSource;
import unnamed.ProductViewModel;
import unnamed.ReceiptException2;
import unnamed.ReceiptStateException;
import unnamed.WeightedCodeException;

class CodeLookup implements CodeResolver {
    
    private PosSession session = null;
    private Logger log = null;

    private ProductSource catalog = null;
    private ProductViewModel cache = null;

    
    /**
     * The catalog and its view model are read from the session once and reused by every later
     * findItem call; the view model is refreshed here, before any lookup runs.
     */
    CodeLookup( PosSession session, Logger log ) {        
        super();
        this.session = session;
        this.log = LoggerFactory.create( "PRC", log );

        catalog = session.getProducts();
        cache = catalog.getViewModel();
        cache.refresh();
    }

    @Override
    public CustomerResult findCustomer( String code ) throws LookupException {
        // rozpoznac karte
        String cardCode = code;
        try {
            // A missing card format is not an error: the code stays unchanged and only a FINER
            // entry is logged. A ReceiptStateException, by contrast, aborts the lookup.
            CardFormat cardFormat = session.findCardFormat( code );
            if( cardFormat.convertsCode() ) 
                cardCode = cardFormat.toCardCode( code );
        }
        catch( NotFoundException ex ) { 
            log.log( Level.FINER, "Brak formatu karty dla kodu [" + code + "]" ); 
        }
        catch( ReceiptStateException ex ) { throw new LookupException( "B\u0142\u0105d formatu karty klienta", ex ); }
        
        // znalezc klienta
        CustomerQuery customerQuery = CustomerQueryFactory.create( code, CompanyProfile.getShop(), CompanyProfile.getWorkstation() );
        customerQuery.setCode( code );        
        // uzyskac dane do kontekstu
        String customerId = null;
        Amount cardValue = null;
        try {
            // The customer is searched by the raw code, while the card value is read by cardCode;
            // the two differ only when a card format converted the code.
            InvoiceParty customer = session.findCustomer( customerQuery );
            customerId = customer.getCode();
            cardValue = session.getCardValue( cardCode );
        }
        catch( LotServiceException ex ) { throw new LookupException( "B\u0142\u0105d wyszukiwania klienta", ex ); }
        catch( ReceiptException2 ex ) { // nie znaleziono
            // A ReceiptException2 from either call means no customer was found, and it is reported
            // as null rather than as an exception.
            return null;
        }
        
        return new CustomerMatch( customerId, cardValue );
    }
    
    @Override
    public ItemResult findItem( String code ) throws LookupException {
        // obsluzyc kod wazony
        try {
            // The decoded code replaces the parameter, so the catalog search, the log message and
            // ProductData.of all see the decoded form. Without a weighted format, the scanned code
            // is used as it is.
            code = session.decodeWeightedCode( code );
        }
        catch( NotFoundException e ) { 
            log.log( Level.FINER, "Brak formatu kodu wa\u017conego dla [" + code + "]" ); 
        }
        catch( WeightedCodeException e ) { throw new LookupException( "B\u0142\u0105d wyszukiwania towaru po kodzie wa\u017conym", e ); }
                
        // odczytac referencje do towaru z nazwa i tak dalej
        try {
            ProductRef2 refs[] = catalog.getProductsByCode( code );
            // Only the first reference is used, because the loop returns on its first pass; an
            // empty array falls through to the null result below.
            for( ProductRef2 ref : refs ) {
                // pobrac kompletne dane
                ProductData product = ProductData.of( catalog.getProductRecord( ref ), code );
                return new ItemMatch( product );
            }
        }
        catch( LotServiceException ex ) { throw new LookupException( "B\u0142\u0105d wyszukiwania towaru", ex ); }
        catch( ProductLookupException ex ) {
            log.log( Level.FINER, "Brak formatu towaru dla kodu [" + code + "]" ); 
        }

        return null;
    }

}
