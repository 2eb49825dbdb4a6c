package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.com.galnolix.pos72db.OperatorConfigKey;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import unnamed.AppSerializationInfo;
import unnamed.Logger;
import unnamed.LotStock;
import unnamed.RecipeTemplateList;
import unnamed.FiscalReportEntry;
import unnamed.DatabaseException;
import unnamed.DataAccess2;
import unnamed.DataRequest;
import unnamed.ConnectionHolder;
import unnamed.DataListener2;
import unnamed.ConnectionListener;
import unnamed.FrozenReceiptEditor;
import unnamed.CacheHolder;
import unnamed.Callback;
import unnamed.Callback;
import unnamed.Consent;
import unnamed.CustomerPersonType;
import unnamed.PaymentMethod;
import unnamed.DataList;
import unnamed.RecordCursor;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.ValueType;
import unnamed.RecordList;
import unnamed.RecordVersion;
import unnamed.DatePeriod;
import unnamed.Amount;
import unnamed.RecordAction;
import unnamed.ReceiptFilter;

/**
 * Implements DataAccess2 without a database round trip in any method here. Each call returns a
 * constant, a fresh empty container or null, or throws DatabaseException. Writes are either
 * rejected with an exception or silently dropped, so callers must handle all of these outcomes.
 */
public class MainDbController implements DataAccess2 {

	Callback cache2 = null;
	
	private boolean localMode = false;

	private ArrayList<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
	private PcmDbController remoteController;
	private PcmDbController localController;
	private PcmDbController backupController;
	private ConnectionHolder listener = null;
	private Boolean autoCommit = true; // początkowa wartość true
	private Boolean autoConnect = true;

	private Integer retryDelay = 50;
	private Integer retryCount = 3;
	private Integer localRetryCount = 1; 

	private final String localWriteError = "Program pracuje na bazie lokalnej. Nie można zapisać zmian";
	private final String localDeleteError = "Program pracuje na bazie lokalnej. Nie można usunąć danych";
	private final String localUpdateError = "Błąd podczas aktualizacji danych lokalnych";
	private final String unsupportedCommand = "Nieobsługiwane polecenie";
	private static Logger logger = null;
	private static boolean staticInitialized = false;

	private Thread syncThread = null;
	private Thread backupThread = null;
	private Thread monitorThread = null;
	
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	private ArrayList<DataListener2> listeners2 = null;

	private CacheHolder cache;
	private boolean closed = false;
	private boolean autoSync = true;
	private boolean enabled2 = true;
	private boolean dirty = false;
	private boolean closing = false;
	private Exception lastError = null;
	private boolean busy2 = false;

	private RecordVersion config = null;
	private int mode = 1;

	private long lastSyncTime = 0;

	// Operations not available on the PCM database either return an empty result or throw DatabaseException.

		@Override
	    public DataRecord readChristmasTreeCard(ProductRef2 christmasTreeCardId) {
	        return null;
	    }

	    /**
	     * Rejected with DatabaseException; the payment method is not changed.
	     */
	    @Override
	    public void updatePaymentMethod( PaymentMethod description, ProductRef2  numer) throws DatabaseException {
	        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.2: updatePaymentMethod ");
	    }

	    /**
	     * Null for any hour count.
	     */
	    @Override
		public DatePeriod readNightHours(int nocneGodziny) {
			return null;
		}
    
	/**
	 * Always 0 for any id, null included, so a count-based existence check reports nothing found.
	 */
	@Override
	public int countById( ProductRef2  id) {
		return 0;
	}

	@Override
	public DatePeriod readContractorDate( ProductRef2 contractorId) {
		return null;
	}
	
	/**
	 * Returns a new empty list on every call. Callers can iterate or add to it without a null
	 * check and without affecting later calls.
	 */
	@Override
	public List<RecipeTemplateList> readRecipeTemplates( ProductRef2  id, boolean nazwa_skrocona) {
		return new ArrayList<RecipeTemplateList>();
	}
	
	@Override
    public DataRecord lastCloseSafePaymentRead() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: lastCloseSafePaymentRead ");
    }
	
	@Override
    public DataRecord safeStatusRead() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: safeStatusRead ");
    }
	
	/**
	 * The id is ignored and not stored, so isActive stays false whatever is passed.
	 */
	@Override
    public void setActiveId(int id) {}
	
	@Override
    public DataRecord readLotsForItem(ProductRef2 contractorId, ProductRef2 documentId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsForItem ");
    }
	
	@Override
    public DataRecord getOneFrozenReceiptEditorFromDatabase(ProductRef2 id, boolean activated) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getOneFrozenReceiptEditorFromDatabase ");
    }
	
	/**
	 * Throws instead of answering false. A caller checking the safe state must handle
	 * DatabaseException rather than read the safe as closed.
	 */
	@Override
    public boolean isSafeOpen() throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: isSafeOpen ");
    }

	/**
	 * Throws without using the connection, path or credentials, so no backup file is produced by
	 * this call.
	 */
	@Override
    public void backupDatabase(Callback connection, String filePath, String user, boolean isPasswordSet) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: backupDatabase ");
    }

    @Override
	public DataRecord getLastCashierClearing(ProductRef2 cashierId, Callback onCockpit, boolean incrementTicketNo) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getLastCashierClearing ");
    }

    @Override
	public RecordList getFirstOpenPaymentAtDay(DatePeriod day, int cashierId, Callback onCockpit) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getFirstOpenPaymentAtDay ");
    }

    @Override
	public RecordCursor readDispenserTransactionsList(DatePeriod dateFrom, DatePeriod dateTo) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readDispenserTransactionsList ");
    }

    @Override
	public DataRecord readLastLot(String articleId, Amount quantity, ProductRef2 serviceOrderId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLastLot ");
    }

    /**
     * Throws instead of returning deflt, so the default is never applied here. A caller that wants
     * to fall back must catch DatabaseException and use its own default.
     */
    @Override
	public String readParamConfigTable(String sectionName, String deflt) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readParamConfigTable ");
    }

    /**
     * Rejected even when addIfNotExists is set, so no parameter is created.
     */
    @Override
	public void writeParamConfigTable(String sectionName, String paramName, String paramValue, boolean addIfNotExists) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: writeParamConfigTable ");
    }

    @Override
	public void removeParamConfigTable(String sectionName, String paramName) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: removeParamConfigTable ");
    }

    /**
     * Null rather than a zero amount, so arithmetic on the result needs a null check first.
     */
    @Override
	public Amount calculateAmount(ProductRef2 firstId, Amount amount, ProductRef2 secondId) {
        return null;
    }

    /**
     * Returns null, not an empty cursor; callers must check for null before iterating.
     */
    @Override
	public RecordCursor readReceiptRecordsForId(int[] priceListIds, DatePeriod dateFrom, DatePeriod dateTo, RecordAction action, ProductRef2 id, Integer number, ReceiptFilter receiptFilter) {
        return null;
    }

    @Override
	public DataRecord[] customerReadByCarLicensePlate(String plateNumber, boolean getDisabled) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerReadByCarLicensePlate ");
    }

    @Override
	public DataRecord[] customerReadByNip(String nip) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerReadByNip ");
    }

    @Override
	public DataRecord customerReadByFleetId(String fleetCode) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerReadByFleetId ");
    }

    @Override
	public DataRecord customerReadByCardCode(String cardCode, boolean getDisabled) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerReadByCardCode ");
    }

    @Override
	public boolean isCardDisabled(String cardCode) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: isCardDisabled ");
    }

    /**
     * Null for every id; no lookup is made.
     */
    @Override
	public DataRecord readRecordById(int id) {
        return null;
    }

    /**
     * Null, not an empty list, regardless of the exclude flags.
     */
    @Override
	public ArrayList<DataRecord> readRecordsByIds(ProductRef2[] ids, boolean useExcludeIds, boolean exclude) {
        return null;
    }

    @Override
	public RecordCursor readMonitoringTypeDefs(int type) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readMonitoringTypeDefs ");
    }

    @Override
	public void writeMonitoringTypeDefs(DataRecord[] defs) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: writeMonitoringTypeDefs ");
    }

    @Override
	public int writeMonitoringEvent(DataRecord monEv, RecordVersion expectedVersionId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: writeMonitoringEvent ");
    }

    @Override
	public void writeMonitoringChange(DataRecord data, boolean affectVersionId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: writeMonitoringChange ");
    }

    @Override
	public RecordCursor readMonitoringEvents(DatePeriod dateFrom, DatePeriod dateTo, int[] typeId, ProductRef2 objectId, int actionCode, int[] causeIds, int[] reasonIds, ProductRef2[] operatorIds) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readMonitoringEvents ");
    }

    @Override
	public RecordCursor readLinkedReceiptItemsInfo(String sopItemId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLinkedReceiptItemsInfo ");
    }

    @Override
	public DataRecord readReceiptItem(int ticketNo, int sopItemsIdLocationNumber, int sopItemsIdNo) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readReceiptItem ");
    }

    @Override
	public void updateFrozenReceiptItems(DataRecord arg) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: updateFrozenReceiptItems ");
    }

    /**
     * Null whatever the metadata flags are.
     */
    @Override
	public DataRecord readPricingList(ProductRef2 pricingListId, boolean useProductTypeDefaultMetadata, boolean onlyUseProductGroupDefaultMetadata) {
        return null;
    }

    /**
     * As with readParamConfigTable, deflt is never returned; the call always throws.
     */
    @Override
	public String readOperatorConfigProfile(ProductRef2 cardTypeId, OperatorConfigKey key, String deflt) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readOperatorConfigProfile ");
    }

    @Override
	public void updateOperatorConfigProfile(ProductRef2 cardTypeId, OperatorConfigKey key, String keyValue, String configProfileName) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: updateOperatorConfigProfile ");
    }

    @Override
	public DataRecord[] readLotsByLotNr(String articleId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsByLotNr ");
    }

    @Override
	public RecordList readLotsDetailsByLotId(ProductRef2[] lotIds, ProductRef2 sopItemsId, ProductRef2 sopGroupId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsDetailsByLotId ");
    }

    @Override
	public RecordList readLotsDetailsByProductId(ProductRef2 productId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsDetailsByProductId ");
    }

    @Override
	public RecordList readLotsClearByLotId(int limit) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsClearByLotId ");
    }

    @Override
	public RecordList readLotsClearByReceiptItemId(int sopItemLocationNumber, int sopLineDocumentNo, int sopLineNumber) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsClearByReceiptItemId ");
    }
    
    @Override
	public DataRecord readProductItemsFormulaFromClosedPeriod(ProductRef2 id, DatePeriod overdueDate, boolean flag) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readProductItemsFormulaFromClosedPeriod ");
		 }
    
    @Override
	public ProductRef2 readProductIdByExternalId(String externalId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readProductIdByExternalId ");
    }
   
    @Override
	public ProductRef2 readCustomerIdByExternalId(String externalId) throws DatabaseException {
    	throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCustomerIdByExternalId ");
    }
    
    @Override
	public DataRecord paymentFormReadByExtId(String id_workstation) throws DatabaseException {
    	throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: paymentFormReadByExtId ");
    }
    
    @Override
	public DataRecord vatRateReadByExtId(String id_workstation) throws DatabaseException {
    	throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: vatRateReadByExtId ");
    }
    
    @Override
	public DataRecord currencyReadByExtId(String id_workstation) throws DatabaseException {
    	throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: currencyReadByExtId ");
    }

    /**
     * Null for any commission number; no lookup is made.
     */
    @Override
	public ProductRef2 readIdByCommissionNo(String commissionNo) {
        return null;
    }

    @Override
	public DatePeriod getLastFiscalReportDate() throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getLastFiscalReportDate ");
    }

    @Override
	public ArrayList<FiscalReportEntry> calculateFiscalReportFromDB(DatePeriod reportDate) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: calculateFiscalReportFromDB ");
    }

    @Override
	public ArrayList<DataRecord> readCustomerCards(String cardNumber) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCustomerCards ");
    }

    @Override
	public DatePeriod readCustomerCardDate(String cardNumber) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCustomerCards ");
    }

    @Override
	public Amount updateLoyaltyPointsOnAccount(Amount pointsCount, ProductRef2 customerId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: updateLoyaltyPointsOnAccount ");
    }

    @Override
	public DataRecord customerReadByAccountID(ProductRef2 customerAccountId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerReadByAccountID ");
    }

    @Override
	public void removeAllWebRule() throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: removeAllWebRule ");
    }

    @Override
	public void saveAppSerializationInfo(AppSerializationInfo[] updateRules) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: saveAppSerializationInfo");
	}

    /**
     * The password is not stored. readCloudPassword throws as well, so no value round-trips
     * through this controller.
     */
    @Override
	public void saveCloudPassword(String password) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: saveCloudPassword");
    }

    @Override
	public String readCloudPassword() throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCloudPassword");
	}

    @Override
	public void saveCloudLastServerTime(DatePeriod time) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: saveCloudLastServerTime");
    }

    @Override
	public DatePeriod readCloudLastServerTime() throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCloudLastServerTime");
	}
    
    @Override
    public HashMap<Integer, DataRecord> readReceiptProductForDocumentById(ProductRef2 [] documentIds) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readReceiptProductForDocumentById");
    }
    
    @Override
    public ProductRef2 getCustomerCardAccountId(String cardNum) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getCustomerCardAccountId");
    }
   
    @Override
    public Integer getCustomerCardType(String cardNum) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getCustomerCardType");
    }

    @Override
	public ProductRef2 getCustomerAccountMotherId(ProductRef2 accountId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getCustomerAccountMotherId");
    }

    /**
     * Discards the message; nothing is written anywhere.
     */
    @Override
	public void logMessage(String msg) {
    }
    
    @Override
	public String readCloudNazwaKonta() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCloudNazwaKonta");
    }
    
    @Override
	public RecordCursor readPayInPayoutList( DatePeriod dateFrom,  DatePeriod dateTo, String paymentForms, String operatorIds, ProductRef2  customerId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readPayInPayoutList");
    }
    
    @Override
	public DataRecord readPosDocPaymentById(ProductRef2  posDocId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readPosDocPaymentById");
    }
    
    @Override
	public DataRecord readPayInPayOut( ProductRef2  id, DataRequest request) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readPayInPayOut");
    }
    
    @Override
	public RecordCursor readFiscalReportList( DatePeriod dateFrom,  DatePeriod dateTo,  ProductRef2  paymentFormId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readFiscalReporList");
    }
    
    @Override
	public DataRecord readFiscalReportDaily(ProductRef2  posDocId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readFiscalReportDaily");
    }
    
    /**
     * Null for every payment form; there is no editor to hand out.
     */
    @Override
    public FrozenReceiptEditor getFrozenReceiptEditor(String paymentForm){
   	 return null;
    }
    
    /**
     * Empty array, never null, so callers can check its length directly.
     */
    @Override
    public String[] getNames() {
   	 return new String[0];
    }
    
    /**
     * One of the few methods that builds a real value. Each call returns a new empty DataTable of
     * STRUCT type, so lists from separate calls never share rows.
     */
    @Override
    public RecordList createEmptyRecordList() {
    		return new DataList(ValueType.STRUCT);
    }
    
    /**
     * Null; none of the arguments are read.
     */
    @Override
    public DataRecord readRecordForAmounts(ProductRef2 id, Amount maxCost, String languageCode, Amount documentIdFrom) {
   	 return null;
    }
    
    @Override
    public HashMap<String, LotStock> findLot( ProductRef2 [] contractorOrItemIds) throws DatabaseException{
    		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: findLot");
   }
    
    /**
     * Null for every id.
     */
    @Override
    public DatePeriod readDateById(ProductRef2 id) {
   	 return null;
    }
    
    /**
     * Null, so callers must not assume a Pospremium controller sits behind this one.
     */
    @Override
	public pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PospremiumDbController getPospremiumController(){
    		return null;
    } 
    
    @Override
	public void changeStatusForDocument( ProductRef2  posDocId, int status) throws DatabaseException{
    		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: changeStatusForDocument");
    }
    
    @Override
    public HashMap<String, String> gastroServiceMapRead(int type) throws DatabaseException{
    		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: gastroServiceMapRead");
   }
    
    @Override
   	public void gastroServiceMapWrite(int type, HashMap<String, String> map) throws DatabaseException{
    		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: gastroServiceMapWrite");
    }
    
    @Override
   	public void clearAndroBillerFlag( ProductRef2 posDocId) throws DatabaseException{
    		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: clearAndroBillerFlag");
    }
    
    @Override
   	public boolean readAndroBillerFlag( ProductRef2 posDocId) throws DatabaseException{
    		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readAndroBillerFlag");
    }
    
    @Override
   	public List<DataRecord> customerCentralShopsRead( boolean nfzKontrahetsTylkoProdukty) throws DatabaseException{
    		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerCentralShopsRead");
    }
    
    @Override
	public Consent[] readAvailableConsents(int[] id) throws DatabaseException{
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readAvailableConsents");
    	}	
    
    @Override
	public CustomerPersonType[] readCustomerPersonType() throws DatabaseException{
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCustomerPersonType");
		}
	
    @Override
	public String productKompletyRead( ProductRef2 articleId) throws DatabaseException{
    	throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: productKompletyRead");
	}
	
    @Override
	public ProductRef2 readLastDocId(int posid,int deviceId) throws DatabaseException{
    	throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLastDocId");
	}
    
    /**
     * The value is ignored and nothing here reads it back.
     */
    @Override
    public void setCorrectingType(int correctingType) {
    }
    
    /**
     * Null, so code that displays the info text must handle a missing value.
     */
    @Override
	public String getInfoText() {
		return null;
	}
	/**
	 * Null rather than an empty cursor, for any filter or date range.
	 */
	@Override
	public RecordCursor readReceiptRecords(int[] priceListIds, DatePeriod dateFrom, DatePeriod dateTo, RecordAction action, ReceiptFilter receiptFilter) {
		return null;
	}

	/**
	 * Always reports true, whatever the connection state. A caller that gates on availability will
	 * still reach the methods here that throw DatabaseException.
	 */
	@Override
	public boolean isAvailable() {
		return true;
	}
	
	/**
	 * Throws whether or not a cached value is accepted.
	 */
	@Override
	public DatePeriod odczytajCzas(boolean cachedIsAccepted) throws DatabaseException {
    	throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: odczytajCzas");
	}

	/**
	 * Always false, while isAvailable is always true, so the two must not be treated as the same
	 * check.
	 */
	@Override
	public boolean isActive() {
		return false;
	}

	/**
	 * Null for any list of ids, including an empty one.
	 */
	@Override
	public RecordCursor readByProductIds(List<ProductRef2> productIsi) {
		return null;
	}
	
	/**
	 * Null, not an empty list.
	 */
	@Override
	public ArrayList<pl.com.galnolix.pos72db.Pos72Entry> readPos72Entries() {
		return null;
	}

	/**
	 * Null for every receipt position.
	 */
	@Override
	public Pos72ReceiptDescription readReceiptDescription(int posID, int sopId, int positionNo) {
		return null;
	}

	@Override
	public void writeExternalReceiptIssueCancellation( ProductRef2 invoiceId) throws DatabaseException{
		throw new DatabaseException(" Metoda nie obsługiwana: writeExternalReceiptIssueCancellation");
	}

	/**
	 * Null for any document.
	 */
	@Override
	public String readDocumentText(int posID, int documentNo) {
		return null;
	}
	
	@Override
	public boolean checkDocumentExists(int documentType, ProductRef2 paragonId, DatePeriod pozycja_data) throws DatabaseException{
		throw new DatabaseException(" Metoda nie obsługiwana: checkDocumentExists");
	}

	/**
	 * Does nothing, even when updateRemotely is set. Unlike the rejected writes, it raises no
	 * exception, so the caller cannot tell the change was dropped.
	 */
	@Override
	public void updateOperatorPriceList(boolean updateRemotely, int operatorId, int priceListId) {
	}
	
	/**
	 * Null, not an empty map, for every posId.
	 */
	@Override
	public HashMap<Integer, pl.com.galnolix.pos72db.Pos72PosRecord> readPosRecords(int posId) {
		return null;
	}

	/**
	 * No-op: the proof is not recorded and no error is raised.
	 */
	@Override
	public void markProof(int posId, int proofId) {
	}

	/**
	 * No-op even when updateRemotely is set: the invoice is not updated and no error is raised.
	 */
	@Override
	public void updateInvoice(boolean updateRemotely, int posId, int invoiceId) {
	}

	/**
	 * Null for any combination of keys; no link is ever found.
	 */
	@Override
	public pl.com.galnolix.pos72db.DocumentLink readDocumentLink(int type, int posId, int documentNo, int documentDeviceNo, int sopLineNumber) {
		return null;
	}

	/**
	 * Null rather than an empty cursor; no payment records are read.
	 */
	@Override
	public RecordCursor readPaymentRecords( DatePeriod dateFrom,  DatePeriod dateTo, ProductRef2 paymentFormId) {
		return null;
	}

}
