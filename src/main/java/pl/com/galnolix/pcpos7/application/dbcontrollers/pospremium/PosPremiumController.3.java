package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pos72db.CustomerDataExchange;
import pl.com.galnolix.pos72db.DbLibDocument;
import unnamed.ConfigAccessException;
import unnamed.ReceiptLotBatch;
import unnamed.ReceiptSource;
import unnamed.DatabaseException;
import unnamed.DataAccess2;
import unnamed.DataType;
import unnamed.DataRequest;
import unnamed.ConnectionListener;
import unnamed.ChangeNotifier;
import unnamed.ReceiptException2;
import unnamed.OrderLine;
import unnamed.Config;
import unnamed.ProductType;
import unnamed.ProductViewFactory;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.ConnectionException;
import unnamed.DataMap;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.RecordList;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DbConnection;
import unnamed.IdentifierFactory;

/**
 * Writes go to the local database when isLocal() is true, and then fail at once if that database
 * is offline. Otherwise writes go to the main connection. Reads and lookups always use the main
 * connection. Library DbException and RecordException are rethrown as DatabaseException with the
 * original as cause.
 */
class PosPremiumController implements DataAccess2 {

    private ProductRef2 currentRet;
    ConcurrentHashMap<String, ProductRef2> retCache = null;
    ConcurrentHashMap<String, String> stringCache = null;
    StockCache helper;
    private Config settings;
    private boolean busy = false;
    private ProductRef2 currentReceipt = null;
    private DbConnection lastState = null;
    private DbConnection dbSource = null;
    private DbConnection paymentQuery = null;
    private ChangeNotifier listener = null;
    private pl.com.galnolix.pos72db.DbVersion amount = pl.com.galnolix.pos72db.DbVersion.ZERO;
    pl.com.galnolix.pos72db.DbVersion currentVersion = pl.com.galnolix.pos72db.DbVersion.UNVERSION;
    PospremiumDbController controller = null;
    private boolean autoCommit = true;
    String connectString = "";
    private int maxRetries = 15;
    private int timeoutMs = 10000;
    private ConnectionListener barcodeListener = null;
    private boolean localMode = false;
    private DataRecord currentDoc;
    private RefreshTask refreshTask = null;

    /**
     * Wraps DbException as DatabaseException and keeps it as the cause. The same pattern is used
     * by the load and find readers below.
     */
    RecordCursor findDocument(DatePeriod r) throws DatabaseException {                                        
        try {
            return pl.com.galnolix.pos72db.CurrencyDbFactory.readAllSince(
                    IdentifierFactory.current(), getMainConnection(), false, r);
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }
        
    }

    /**
     * Passes a null period, which loadDocument uses to read the list with a period.
     */
    public RecordCursor loadCurrentDocument() throws DatabaseException {                                         
        try {
            return pl.com.galnolix.pos72db.DbLibDocument.loadReceiptList(getMainConnection(), true, null);
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    RecordCursor loadDocument(DatePeriod r) throws DatabaseException {                                         
        try {
            return pl.com.galnolix.pos72db.DbLibDocument.loadReceiptList(getMainConnection(), true, r);
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public DataRecord saveCurrency(DataRecord cur) throws DatabaseException {
    	DataRecord result = null;
    	ProductRef2 id2;
        // Local mode with an offline database throws before anything is written, so no listener is
        // notified. The same guard comes first in every local write below.
        if (isLocal()) {
            if (db.isOffline()) {
                throw new DatabaseException("Nie mo\u017cna zapisa\u0107 waluty gdy praca w trybie offline");
            }
            try {
            	result =  pl.com.galnolix.pos72db.CurrencyDbFactory.writeCurrency(            
                        cur, getLocalDb().getConnection(), getStationName(),getPrintMode(),false,true);
            } catch (DbException e) { 
                throw new DatabaseException(e.getMessage(), e);
            }

        } else {
           try {
            result = pl.com.galnolix.pos72db.CurrencyDbFactory.writeCurrency(            
                    cur, getMainConnection(), getStationName(),getPrintMode(),false,true);
            } catch (DbException e) { 
                throw new DatabaseException(e.getMessage(), e);
            }
        }
        // Listeners are told the CURRENCY id taken from the written record, so they see the id the
        // write produced rather than one from the argument.
        id2 = RecordUtils.getId(result);
        notifyDataChanged(id2, DataType.CURRENCY,false);
        return result;
    }

    
    /**
     * Card format delete and save return the library result directly and call no
     * notifyDataChanged.
     */
    @Override
    public DataRecord deleteCardFormat(ProductRef2 card) throws DatabaseException {
        if (isLocal()) {
            if (db.isOffline()) {
                throw new DatabaseException("Nie mo\u017cna usun\u0105\u0107 formatu kart gdy praca w trybie offline");
            }
            return CustomerCardFormatDb.deleteFormat(getLocalDb().getConnection(), card);
        }
        return CustomerCardFormatDb.deleteFormat(getMainConnection(), card);
    }

    public RecordCursor getCardFormats() throws DatabaseException {
        return CustomerCardFormatDb.readList(getMainConnection(), true, IdentifierFactory.current());
    }
    
    RecordCursor findCardFormats(DatePeriod r) throws DatabaseException {
        return CustomerCardFormatDb.readListSince(getMainConnection(), r, IdentifierFactory.current(),true);
    }
    
    @Override
    public DataRecord saveCardFormat(DataRecord cf) throws DatabaseException {
        if (isLocal()) {
            if (db.isOffline()) {
                throw new DatabaseException("Nie mo\u017cna zapisa\u0107 formatu kart gdy praca w trybie offline");
            }
            return CustomerCardFormatDb.writeFormat(getLocalDb().getConnection(), cf, getPrintMode(),true, IdentifierFactory.current());
        }
        return CustomerCardFormatDb.writeFormat(getMainConnection(), cf, getPrintMode(),true, IdentifierFactory.current());
    }


    @Override
    public DataRecord deleteDiscountLevel(ProductRef2 id) throws DatabaseException {
    	DataRecord result = null;
    	ProductRef2 id2;
        if (isLocal()) {
            if (db.isOffline()) {
                throw new DatabaseException("Nie mo\u017cna usun\u0105\u0107 poziomu rabatu gdy praca w trybie offline");
            }
            result =  DiscountLevelDao.deleteById(getLocalDb().getConnection(), id, IdentifierFactory.current());
        }
        else {
        	result =  DiscountLevelDao.deleteById(getMainConnection(), id, IdentifierFactory.current());
        }
        // The id comes from the record returned by the delete, not from the argument.
        id2 = RecordUtils.getId(result);
        notifyDataChanged(id2, DataType.DISCOUNT_LEVEL,false);    
        return result;

    }

    @Override
    public DataRecord getDiscountLevel(ProductRef2 id) throws DatabaseException {
    	return DiscountLevelDao.readById(getMainConnection(), id, true, IdentifierFactory.current());                                     
    }

    public RecordCursor getDiscountLevels() throws DatabaseException {
    	return DiscountLevelDao.readListForBuffer(getMainConnection(), IdentifierFactory.current());  
    }
    
    RecordCursor findDiscountLevels(DatePeriod r) throws DatabaseException {
        return DiscountLevelDao.listSinceLastUpdate(getMainConnection(), r, true, IdentifierFactory.current());                                        
    }

    @Override
    public DataRecord saveDiscountLevel(DataRecord dl) throws DatabaseException {
    	DataRecord r = null;
    	ProductRef2 id;
    	try {
            // Only levels numbered below 10 are written. For any other number nothing is written,
            // no listener is notified and null is returned, so callers must allow for a null
            // result.
            if (dl.getInteger("LevelNumber").intValue() < 10) {
                if (isLocal()) {
                    if (db.isOffline()) {
                        throw new DatabaseException("Nie mo\u017cna zapisa\u0107 poziomu rabatu gdy praca w trybie offline");
                    }                    
                    r = DiscountLevelDao.writeLevel(getLocalDb().getConnection(), dl, getPrintMode(),true, IdentifierFactory.current());

                } else {
                    r = DiscountLevelDao.writeLevel(getMainConnection(), dl, getPrintMode(),true, IdentifierFactory.current());
                }
                id = RecordUtils.getId(r);
                notifyDataChanged(id, DataType.DISCOUNT_LEVEL,false);
            }
            return r;
        } catch (RecordException ex) { 
            throw new DatabaseException(ex.getMessage(), ex);
        }                      
    }

    /**
     * The DatabaseException thrown for offline local mode is not a DbException, so it passes
     * through the catch unchanged.
     */
    @Override
    public DataRecord deleteCustomer(ProductRef2 id) throws DatabaseException {
        try {
        DataRecord r = null;
        ProductRef2 id2;
        if (isLocal()) {
            if (db.isOffline()) {
                throw new DatabaseException("Nie mo\u017cna usun\u0105\u0107 kontrahenta gdy praca w trybie offline");
            }
            r =  pl.com.galnolix.pos72db.CustomerDataExchange.deleteCustomerById(id, getLocalDb().getConnection(),true, IdentifierFactory.current());
        } else {
            r =  pl.com.galnolix.pos72db.CustomerDataExchange.deleteCustomerById(id, getMainConnection(),true, IdentifierFactory.current());
        }
        id2 = RecordUtils.getId(r);
        notifyDataChanged(id2, DataType.CUSTOMER,false);
        return r;
        } catch (DbException ex) { 
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataRecord loadCustomer(ProductRef2 id, boolean masterCustomer) throws DatabaseException {
    	try {
        	return pl.com.galnolix.pos72db.CustomerDataExchange.readCustomerById(id, getMainConnection(), IdentifierFactory.current(), masterCustomer,true);
    	} catch (DbException ex) { 
            throw new DatabaseException(ex.getMessage(), ex);
        }
   }

    /**
     * Both branches call the same reader with masterCustomer as the flag. The second true is
     * passed in either case.
     */
    @Override
    public List<DataRecord> getCustomers(boolean masterCustomer) throws DatabaseException {
    	try {
            if (masterCustomer)
            	return CustomerDataExchange.readCentralStoreCustomers(getMainConnection(), IdentifierFactory.current(), true,true);
            else
            	return CustomerDataExchange.readCentralStoreCustomers(getMainConnection(), IdentifierFactory.current(), false,true);
    	} catch (DbException ex) { 
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (RecordException rex) { 
            throw new DatabaseException(rex.getMessage(), rex);
        }
    }

    @Override
    public DataRecord findCustomer(String number, boolean masterCustomer) throws DatabaseException, ReceiptException2 {                 
       try {     
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();            
            return pl.com.galnolix.pos72db.CustomerDataExchange.readCustomerByCardCode(getMainConnection(),number, getSettings(), masterCustomer, allowedSuspended,true);
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * idLength chooses the search: true searches by number, false searches by description, both
     * using the same name text.
     */
    @Override
    public DataRecord[] findCustomers(String name, boolean idLength) throws DatabaseException {                           
        try {     
            if (idLength)
            	return pl.com.galnolix.pos72db.CustomerDataExchange.readCustomersByNumberOrg(getMainConnection(), name, getSettings(),true);
            else
            	return pl.com.galnolix.pos72db.CustomerDataExchange.readCustomersByDescription(getMainConnection(),name, getSettings(),true);
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }        
    }

	/**
	 * Despite the method name, this calls readCustomersByNip.
	 */
	@Override
	public DataRecord[] findCustomersByName(String name) throws DatabaseException {						   
		try {	  
			return pl.com.galnolix.pos72db.CustomerDataExchange.readCustomersByNip(getMainConnection(), name, getSettings(),true);
		} catch(DbException e) { 
			throw new DatabaseException(e.getMessage(), e);
		}        
	}     
 
    @Override
    public DataRecord findCustomerByCode(String code) throws DatabaseException {
        try {
            return pl.com.galnolix.pos72db.CustomerDataExchange.readCustomerByFleetId(
                    getMainConnection(), getSettings(), code,true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
     
    }
        
    /**
     * Returns what isCardSuspended reports for the card code, using the suspension allowance from
     * the customer options.
     */
    @Override
    public boolean customerExists(String cardcode) throws DatabaseException {
        try {     
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();            
            return pl.com.galnolix.pos72db.CustomerDataExchange.isCardSuspended(getMainConnection(), cardcode, getSettings(), allowedSuspended, true);
                   
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Returns null without querying when suspended customers are not allowed. Otherwise it returns
     * the date read for the card.
     */
    @Override
    public DatePeriod getCustomerDate(String cardcode) throws DatabaseException {
        try {     
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();  
            if (allowedSuspended==false)
                return null;
            return pl.com.galnolix.pos72db.CustomerDataExchange.readCardInvalidatedDate(getMainConnection(), cardcode, getSettings(), allowedSuspended,true);                   
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }
        
    }       

    /**
     * Returns null without querying when suspended customers are not allowed. getCustomerIdNumber
     * below queries in both cases.
     */
    @Override
    public ProductRef2 getCustomerId(String cardCode) throws DatabaseException {
        try {   
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();  
            if (allowedSuspended==false)
                return null;            
            return pl.com.galnolix.pos72db.CustomerDataExchange.readCardAccountId(getMainConnection(), cardCode, getSettings(), true);
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }
    }
    
    /**
     * Failures are not thrown. Every listed exception is printed and the method returns null, so
     * callers must check for null. The connection is released in finally, but only if
     * getMainConnection returned one.
     */
    @Override
    public HashMap<Integer, pl.com.galnolix.pos72db.PriceInfo> getPriceMap(int priceId) {
    	DbConnection3 c = null;
    	try {    		
    	    c = getMainConnection();
            HashMap<Integer, pl.com.galnolix.pos72db.PriceInfo> map = pl.com.galnolix.pos72db.PriceInfo.readMap(c, priceId, false);
    	    return map;
        } catch (DbException e){
            e.printStackTrace();
            return null;
        } catch (RecordException e) {
            e.printStackTrace();
            return null;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
    	finally {
            if (c != null) c.release();
        }
    }

    /**
     * Unlike getCustomerId, this always queries and passes the suspension allowance to
     * readCardType.
     */
    @Override
    public Integer getCustomerIdNumber(String cardCode) throws DatabaseException {
        try {   
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();  
            return pl.com.galnolix.pos72db.CustomerDataExchange.readCardType(getMainConnection(), cardCode, getSettings(), allowedSuspended, true);
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }
    }
    
    /**
     * The suspension allowance is read on each call, so a changed option affects the next cursor
     * opened.
     */
    public RecordCursor getCustomersFiltered(boolean priceType) throws DatabaseException {
        try {   
            return pl.com.galnolix.pos72db.CustomerDataExchange.openCustomerSyncCursor(AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed(),priceType,getMainConnection(),IdentifierFactory.current());
        } catch(DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }
        
    }
    
    /**
     * The date period r limits the cursor to changes within it.
     */
    RecordCursor findCustomersByDate(DatePeriod r) throws DatabaseException {
        try {
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();            
            return pl.com.galnolix.pos72db.CustomerDataExchange.openCustomerDeltaCursor(getMainConnection(), false, allowedSuspended, false,true, r, IdentifierFactory.current());                                        
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public DataRecord saveCustomer(DataRecord customer) throws DatabaseException {
        DataRecord r = null;
        ProductRef2 id;
        // The allowance for suspended customers and the current operator are read from AppSettings
        // at the time of each call. Only the main-connection branch calls notifyDataChanged, and
        // it passes true as the last argument, where the other writes pass false.
        if (isLocal()) {
            if (db.isOffline()) {
                throw new DatabaseException("Nie mo\u017cna zapisa\u0107 kontrahenta gdy praca w trybie offline");
            }
            try {  
                boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();                
                r = CustomerDataExchange.writeCustomer(customer, getLocalDb().getConnection(), getStationName(), false, true, IdentifierFactory.current(),
                        allowedSuspended,AppSettings.getInstance().getCurrentOperator());
            } catch (DbException ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        } else {
            try {   
                boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();  
                r = CustomerDataExchange.writeCustomer(customer, getMainConnection(), getStationName(), false, true, IdentifierFactory.current(),
                        allowedSuspended,AppSettings.getInstance().getCurrentOperator());
                
            } catch (DbException ex) { 
                throw new DatabaseException(ex.getMessage(), ex);
            }
            id = RecordUtils.getId(r);
            notifyDataChanged(id, DataType.CUSTOMER, true);
        }
        return r;
    }

    /**
     * initStockUpdater(settings) runs before every call on controller that posts or releases
     * stock, so each of those calls starts from the current settings.
     */
    @Override
    public void postDocument(ReceiptSource r, ReceiptSource o, ArrayList<ReceiptLotBatch> batchNumbers) throws DatabaseException {
        initStockUpdater(settings);
        controller.postDocument(r,o, batchNumbers);
    }
    
    @Override
    public void postDocumentById(ProductRef2 id2) throws DatabaseException {
        initStockUpdater(settings);
        controller.postDocumentById(id2, false);
    }

    /**
     * Delegates straight to controller without initStockUpdater, so it relies on controller
     * already being set.
     */
    @Override
    public int countDocuments(DataRequest filter, int documentType,
            DatePeriod r) throws DatabaseException {
        return controller.countDocuments(filter, documentType, r);
    }

    @Override
    public DataRecord prepareDocument(DataRecord recDoc,boolean alternativeTax)
            throws DatabaseException {        
        DataRecord r;
            
        try {     
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();              
            DataRecord doc = pl.com.galnolix.pos72db.DbLibDocument.withRemoteStockChange(recDoc, controller.getRemoteStock());   
            // The cast assumes the record returned by withRemoteStockChange is a DataMap whenever
            // this field is set. Any other record type throws ClassCastException here. Removing
            // the field means cancelReceipt never sees the link to the customer order.
            if (doc.isSet("OrderFromCustomerDocumentId")) {
                DataMap m = (DataMap)doc;
                m.remove("OrderFromCustomerDocumentId");                
                doc = m;
            }
            // The receipt is processed from the adjusted doc, but stock and lot reservations below
            // are still read from the caller's recDoc. Keep that split if the adjustment above is
            // changed.
            r = pl.com.galnolix.pos72db.DbLibDocument.cancelReceipt(doc,getMainConnection(),getStationName(),
                   getStation(), getDefaultRet(),new DocumentPostCallback(this),allowedSuspended);
            // Runs after cancelReceipt has succeeded. If cancelReceipt throws, stock is not
            // updated and no lots are reserved.
            initStockUpdater(settings);            
            
            // stock is updated from the items of the document as it was passed in
            RecordList lst = recDoc.getList("DocItems");
            ArrayList<pl.com.galnolix.pos72db.VatRateKey> prodList = buildProductList(lst, alternativeTax);
            controller.updateStock(prodList);
                        
            // Only lot reservation skips lines with Storno == 1. Within a line, lots whose LotId
            // is null are skipped, and every other lot reserves its own Quantity.
            for (int x = 0; x < lst.size(); x++) {
                DataRecord product = (DataRecord) lst.get(x);
                if (product.hasField("Storno")) {
                    if (product.getInteger("Storno").intValue() == 1) continue;
                }
                // update current lot
                if (product.hasField("LotTab")) {
                    RecordList lot = product.getList("LotTab");
                    for (int i = 0; i < lot.size(); i++) {
                        DataRecord batchItem = (DataRecord)lot.get(i);
                        ProductRef2 id = batchItem.getId("LotId");
                        if (!id.isNull()) {
                            Amount amount = AmountFactory.create(batchItem.getValue("Quantity"));
                            reserveBatch(id, amount);
                        }
                    }
                }
            }
                
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        } catch (ConnectionException e) { 
            throw new DatabaseException(e.getMessage(), e);
        } catch (RecordException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return r;
    }
    
    /**
     * Builds the stock-change list for prepareDocument. Return lines (isReturn == 1) and PREPAID
     * or SERVICE products add no entry. If any line throws, the exception is printed and the list
     * gathered up to that point is returned, so the caller can get a partial list rather than an
     * error.
     */
    private ArrayList<pl.com.galnolix.pos72db.VatRateKey> buildProductList(RecordList lst, boolean alternativeTax) {
        ArrayList<pl.com.galnolix.pos72db.VatRateKey> prodList = new ArrayList<pl.com.galnolix.pos72db.VatRateKey>();
        String name;
        try {
            for (int x = 0; x < lst.size(); x++) {
                DataRecord product = (DataRecord) lst.get(x);
                if (product.getInteger("isReturn").intValue() == 0x1) continue;
                int type = product.getInteger("ProductType");
                if (type == ProductViewFactory.getCode(ProductType.PREPAID)
                        || type == ProductViewFactory.getCode(ProductType.SERVICE)) continue;
                name = "SubIngredientsLeaf";
                // With alternativeTax and a non-empty SubIngredientsLeaf list, the ingredients
                // replace the product itself. For example, a line with two ingredients of quantity
                // 0.2 and 0.5 adds two entries with those ProductIds and quantities, and no entry
                // for the parent ProductId. Otherwise the line's own ProductId and Quantity are
                // used.
                if (alternativeTax && product.hasField(name) && product.getList(name).size() > 0) {

                    RecordList list = product.getList(name);
                    for (int c = 0; c < list.size(); c++) {
                        DataRecord ingredient = (DataRecord) list.get(c);
                        ProductRef2 ingId = ingredient.getId("ProductId");
                        Amount amount = AmountFactory.create(ingredient.getValue("Quantity"));
                        pl.com.galnolix.pos72db.VatRateKey sold = new pl.com.galnolix.pos72db.VatRateKey(ingId, amount);
                        prodList.add(sold);
                    }
                }
                else {
                    ProductRef2 id = product.getId("ProductId");
                    Amount amount =
                            AmountFactory.create(product.getValue("Quantity"));
                    pl.com.galnolix.pos72db.VatRateKey sold = new pl.com.galnolix.pos72db.VatRateKey(id, amount);
                    prodList.add(sold);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return prodList;
    }
   
    @Override
    public void saveOrderLine(OrderLine orderLine, ProductRef2 stationId) throws DatabaseException {      
        try {
            DbLibDocument.updatePaymentMethod(orderLine, stationId, getMainConnection(),true, true);
        } catch (DbException e) { 
            throw new DatabaseException(e.getMessage(), e);
        }        
    }

    /**
     * priceType is passed straight to readFiscalReportDate. Only RecordException is converted
     * here.
     */
    @Override
    public DatePeriod getDocumentDate(int priceType) throws DatabaseException {
        try {
            return DbLibDocument.readFiscalReportDate(priceType,getMainConnection(),true);
        } catch (RecordException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public int getDocumentNumber(ProductRef2 documentId)
            throws DatabaseException {
        try {
            return DbLibDocument.countDescriptionParts(documentId, getMainConnection(),true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        } catch (RecordException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }
 
    @Override
    public DatePeriod getDocumentTimestamp(ProductRef2 documentId) throws DatabaseException {
        try {
            return DbLibDocument.readReceiptCreation(documentId, getMainConnection(),true);
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        } catch (RecordException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }
    
    /**
     * Same path as releaseReceipt, except this one uses EXTERNALRELEASE and passes r1 through.
     * releaseReceipt uses RECEIPTEXTERNALRELEASE and passes null.
     */
    @Override
    public DataRecord releaseDocument(DataRecord recDoc, DataRecord r1) throws DatabaseException {
        DataRecord result;
        try {
            initStockUpdater(settings);                        
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();              
            result = pl.com.galnolix.pos72db.DbLibDocument.withRemoteStockChange(recDoc, controller.getRemoteStock());
            result = controller.releaseDocument(result, r1,pl.com.galnolix.pos72db.DocumentFormulaType.EXTERNALRELEASE,
                    getStation(),
                    getDefaultRet(),allowedSuspended);            
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        } catch (ConnectionException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return result;
    }
    
    @Override
    public DataRecord releaseReceipt(DataRecord recDoc) throws DatabaseException {
        DataRecord result;
        try {
            initStockUpdater(settings);            
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();              
            result = pl.com.galnolix.pos72db.DbLibDocument.withRemoteStockChange(recDoc, controller.getRemoteStock());
            result = controller.releaseDocument(result,null,pl.com.galnolix.pos72db.DocumentFormulaType.RECEIPTEXTERNALRELEASE,
                    getStation(),
                    getDefaultRet(),allowedSuspended);                            
        } catch (DbException e) {
            throw new DatabaseException(e.getMessage(), e);
        } catch (ConnectionException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        return result;
    }
    
    /**
     * Like cancel, close and reopen below, the document is first adjusted with controller's remote
     * stock and then passed on with the station, the default ret and the suspension allowance. No
     * DbException is caught here, and no initStockUpdater call is made.
     */
    @Override
    public DataRecord confirmDocument(DataRecord doc) throws DatabaseException {
        DataRecord result = null;
    	boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();
    	doc = pl.com.galnolix.pos72db.DbLibDocument.withRemoteStockChange(doc, controller.getRemoteStock());
        result = controller.confirmDocument(doc,getStation(),getDefaultRet(),allowedSuspended);
        return result;
    }
    
    @Override
    public DataRecord cancelDocument(DataRecord doc) throws DatabaseException {
        DataRecord result = null;
    	boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();
    	doc = pl.com.galnolix.pos72db.DbLibDocument.withRemoteStockChange(doc, controller.getRemoteStock());
        result = controller.cancelDocument(doc,getStation(),getDefaultRet(),allowedSuspended);
        return result;
    }    
    
    @Override
    public DataRecord closeDocument(DataRecord doc) throws DatabaseException {
        DataRecord result = null;
    	boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();
        doc = pl.com.galnolix.pos72db.DbLibDocument.withRemoteStockChange(doc, controller.getRemoteStock());
        result = controller.closeDocument(doc,getStation(),getDefaultRet(),allowedSuspended);
        return result;        
    }

    @Override
    public DataRecord reopenDocument(DataRecord doc) throws DatabaseException {
        DataRecord result = null;
    	boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();
        doc = pl.com.galnolix.pos72db.DbLibDocument.withRemoteStockChange(doc, controller.getRemoteStock());
        result = controller.reopenDocument(doc,getStation(),getDefaultRet(),allowedSuspended);
        return result;
    }
  
    private Integer cachedId = null;
    
    @Override
    public DataRecord saveDocumentWithDate(DataRecord doc) throws DatabaseException {
    	
    	// All failures, including runtime errors and Errors, reach the caller as DatabaseException
    	// with the original Throwable as cause.
    	DataRecord result = null;
    	try {
    		DatePeriod r1 = null;
    		// DateTime is logged once before and once after withRemoteStockChange, labelled 1 and
    		// 2, so the logs show whether that step changed it. A missing field and a null value
    		// both log the same message. r1 is used only for these log lines.
    		if (doc.hasField("DateTime")) {
    			if (doc.getObject("DateTime") == null) {
    				getLogger().log(Level.SEVERE,"DateTime1 jest null lub nie istnieje");
    			} else {
    				r1 = DateUtils.fromCalendar(doc.getDate("DateTime"));
    				getLogger().log(Level.SEVERE,"DateTime1 = " + r1.format("dd.MM.yyyy HH:mm:ss"));
    			}
    		} else {
    			getLogger().log(Level.SEVERE,"DateTime1 jest null lub nie istnieje");
        	}
    		
            boolean allowedSuspended = AppSettings.getInstance().getCustomerOptions().isSuspendedAllowed();
            doc = pl.com.galnolix.pos72db.DbLibDocument.withRemoteStockChange(doc, controller.getRemoteStock());
            
            
            if (doc.hasField("DateTime")) {
    			if (doc.getObject("DateTime") == null) {
    				getLogger().log(Level.SEVERE,"DateTime2 jest null lub nie istnieje");
    			} else {
    				r1 = DateUtils.fromCalendar(doc.getDate("DateTime"));
    				getLogger().log(Level.SEVERE,"DateTime2 = " + r1.format("dd.MM.yyyy HH:mm:ss"));
    			}
    		} else {
    			getLogger().log(Level.SEVERE,"DateTime2 jest null lub nie istnieje");
        	}
            
            // Receives cachedId as it stands in the field, the terminal number as an Integer, and
            // this controller's logger.
            result = pl.com.galnolix.pos72db.DbLibDocument.processReceipt(doc, getMainConnection(), getStationName(),
                						getStation(), getDefaultRet(),new ReceiptSaveCallback(this),true, true, true,allowedSuspended, Integer.valueOf(getTerminalNumber()),cachedId, this.getLogger());

    	} catch (Throwable t) {
            throw new DatabaseException(t.getMessage(), t);
        }
        return result;
    }

    /**
     * Looked up through db without the local or offline checks that the writes use.
     */
    @Override
    public String lookupValue(ProductRef2 name, String code, String def) throws ConfigAccessException {
        return db.lookupValue(name, code,def);
    }
            
}
