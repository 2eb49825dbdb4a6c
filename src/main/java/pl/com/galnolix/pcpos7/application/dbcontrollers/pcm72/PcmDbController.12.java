package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PospremiumDbController;
import pl.com.galnolix.pos72db.ConfigProfileType;
import pl.com.galnolix.pos72db.DocumentLink;
import pl.com.galnolix.pos72db.DocumentSummary;
import pl.com.galnolix.pos72db.PaymentSummary;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import unnamed.AppSerializationInfo;
import unnamed.Logger;
import unnamed.LotStock;
import unnamed.FiscalReportLine;
import unnamed.DatabaseException;
import unnamed.DataRequest;
import unnamed.ConnectionHolder;
import unnamed.ConnectionListener;
import unnamed.FrozenReceiptEditor;
import unnamed.CacheHolder;
import unnamed.DataHolder;
import unnamed.CacheMode;
import unnamed.ConsentRecord;
import unnamed.PersonType;
import unnamed.DbType;
import unnamed.DataList;
import unnamed.RecordCursor;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.ValueType;
import unnamed.RecordList;
import unnamed.IdentifierFactory;
import unnamed.DatePeriod;
import unnamed.Amount;
import unnamed.RecordAction;
import unnamed.SortOrder;

/**
 * Implementacja klasy dla sterownika P.C.M. v. 7.3 (bazy Sybase)
 */
class PcmDbController implements DbController {

    private DbLocation dbMode = DbLocation.REMOTE_DB;
    private boolean cacheEnabled2 = false;

    private PcmDbController delegate = null;

    private Integer defaultId = PcmDbController.NO_ID;

    private ProductRef2 operator = null;
    
    String docPrefix = "";

    String code = "";
    
    private String pathPrefix = "";

    private String schemaName = "";

    private ProductRef2 cachedPrinter = null;

    private CacheMode scope = CacheMode.ALL;

    private Boolean checkOnInit = true;

    private Boolean cloudFlagTwo = true;
    
    private Boolean printEnabled = true;
    
    private boolean autoRefund = false;
    
    private ConnectionHolder dbSchema = null;
    
    private boolean activeOnly = true;
    
    private boolean enabledK = true;
    
    
    // nazwa sesji POS
    private final String sessionName = "POSSesja";



    private CacheHolder connectionInfo = null;
    private DataHolder connectionN = null;

    String connectString = "";

    private Integer cashRegisterId = 0;

   /**
    * Static, so a single counter is shared by every instance in the JVM.
    */
   private static Integer count = 0;

    private ConnectionProvider connectionProvider = null;
    private Thread workerThread = null;

    final int maxRetries = 12;

    private String configName;


    int counter = 0;
    int step = 1;

    IdentifierFactory idResolver = null;
    
    String description;

    final Integer batchSize = 2000;

    private boolean debugEnabled = false;

    private boolean flagAa = false;

    private DbType dbVendor = DbType.SYBASE;

    private boolean flagAc = false;
    private boolean flagAd = false;

    private boolean monitoringEnabled = true;
    /**
     * Static constant -1. defaultId starts with this value.
     */
    static final Integer NO_ID = -1;
    private static Logger connectionManager = null;
    private int counterAg = 1;
    private boolean flagAh = false;
    SchedulePriceBuffer resultCache;
    private ArrayList<ConnectionListener> listeners = new ArrayList<ConnectionListener>();


    /**
     * Unsupported operations in this controller fail at once with a DatabaseException whose
     * message names the operation. Callers must catch it; they never get an empty result instead.
     */
    @Override
    public DataRecord readCustomerByFleetId(String numberDriver) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerReadByFleetId ");
	}


    @Override
    public DataRecord readCustomerByCardCode(String code, boolean f) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerReadByCardCode ");
    }


    @Override
    public boolean isCardDisabled(String id) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: isCardDisabled ");
    }


    /**
     * Returns null instead of throwing for every account id. A caller cannot tell an unsupported
     * lookup from a missing customer and must check for null.
     */
    @Override
    public DataRecord readCustomerById(int accountId) {
       return null;
    }


    /**
     * Yields null, not an empty list, whatever the categories and flags. Iterating the result
     * without a null check throws NullPointerException.
     */
    @Override
    public ArrayList<DataRecord> readCustomers(ProductRef2[] categories, boolean name, boolean f) {
       return null;
    }


    @Override
     public RecordCursor readMonitoringTypeDefs(int typesGroupId) throws DatabaseException {
         throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readMonitoringTypeDefs ");
     }


     @Override
    public void writeMonitoringTypeDefs(DataRecord definitions[]) throws DatabaseException {
         throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: writeMonitoringTypeDefs ");
     }


     @Override
     public int writeMonitoringEvent(DataRecord event, IdentifierFactory update) throws DatabaseException {
         throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: writeMonitoringEvent ");
     }


     @Override
     public void writeMonitoringChange(DataRecord change, boolean refreshSection) throws DatabaseException {
         throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: writeMonitoringChange ");
     }
    
    
     @Override
     public RecordCursor readMonitoringEvents(DatePeriod dateFrom, DatePeriod timeFrom, int[] typeIds, ProductRef2 eventGroupId, int minutes, int[] severityLevels, int[] statuses, ProductRef2[] range) throws DatabaseException {
         throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readMonitoringEvents ");
     }

     @Override
	public RecordCursor readLinkedReceiptItemsInfo(String guid) throws DatabaseException {
         throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLinkedReceiptItemsInfo ");
     }


	 @Override
	 public DataRecord readReceiptItem(int listId, int spNo, int dsNo) throws DatabaseException {
	     throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readReceiptItem ");
	 }


    @Override
    public void updateFrozenReceiptItems(DataRecord item) throws DatabaseException {
    	 throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: updateFrozenReceiptItems ");
    }


    /**
     * Returns null for every id and flag combination, not a record marked as missing.
     */
    @Override
    public DataRecord readCardRecord(ProductRef2 id, boolean f, boolean x) {
        return null;
    }


    @Override
    public String readOperatorConfigProfile(ProductRef2 operatorId, ConfigProfileType radioGroup, String nodes) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readOperatorConfigProfile ");
    }


	@Override
    public void updateOperatorConfigProfile(ProductRef2 operatorId, ConfigProfileType radioGroup, String nodes, String clob) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: updateOperatorConfigProfile ");
    }

    @Override
    public DataRecord[] readLotsByLotNr(String serial) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsByLotNr ");
    }


    @Override
    public RecordList readLotsDetailsByLotId(ProductRef2[] ids, ProductRef2 productId, ProductRef2 eventId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsDetailsByLotId ");
    }


    @Override
    public RecordList readLotsDetailsByProductId(ProductRef2 productId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsDetailsByProductId ");
    }


    @Override
    public RecordList readLotsClearByLotId(int lotId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsClearByLotId ");
    }


    @Override
    public RecordList readLotsClearByReceiptItemId(int listId, int spNo, int dsNo) throws DatabaseException {
       throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLotsClearByReceiptItemId ");
    }


    @Override
    public DataRecord readProductItemsFormulaFromClosedPeriod(ProductRef2 id, DatePeriod date, boolean iaz) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readProductItemsFormulaFromClosedPeriod ");
    }


    @Override
    public ProductRef2 readProductIdByExternalId(String id) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readProductIdByExternalId ");
    }

    @Override
    public ProductRef2 readCustomerIdByExternalId(String id) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCustomerIdByExternalId ");
    }
    
    @Override
    public DataRecord paymentFormReadByExtId(String id) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: paymentFormReadByExtId ");
	}


    @Override
    public DataRecord vatRateReadByExtId(String id) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: vatRateReadByExtId ");
	}


	@Override
    public DataRecord currencyReadByExtId(String id) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: currencyReadByExtId ");
	}

     /**
      * Returns null for any barcode, including null or empty input, so a caller sees every code as
      * not found.
      */
     @Override
  public ProductRef2 findIdByCode(String barCode) {
      return null;
  }


     @Override
     public DatePeriod getLastFiscalReportDate() throws DatabaseException {
         throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getLastFiscalReportDate ");
     }


     @Override
     public ArrayList<FiscalReportLine> calculateFiscalReportFromDB(DatePeriod reportPeriod) throws DatabaseException {
         throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: calculateFiscalReportFromDB ");
     }

     @Override
     public ArrayList<DataRecord> readCustomerCards(String cardCode) throws DatabaseException {
         throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCustomerCards ");
     }


     @Override
  public DatePeriod getCustomerCardInvalidated(String code) throws DatabaseException {
      throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getCustomerCardInvalidated ");
  }


    @Override
    public Amount updateLoyaltyPointsOnAccount(Amount pointsAmount, ProductRef2 accountId) throws DatabaseException {
 	   throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: updateLoyaltyPointsOnAccount ");
    }


    @Override
    public DataRecord readLoyaltyPointsByAccount(ProductRef2 accountId) throws DatabaseException {
 	   throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: updateLoyaltyPointsOnAccount ");
    }

    
    @Override
    public void removeAllWebRules() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: removeAllWebRule");

    }


    @Override
    public void saveAppSerializationInfo(AppSerializationInfo serializationInfo[]) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: saveAppSerializationInfo");

    }


    @Override
    public void saveCloudPassword(String cloudPassword) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: saveCloudPassword");
 
    }


    @Override
    public String readCloudPassword() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCloudPassword");
 
    }


    @Override
    public void saveCloudLastServerTime(DatePeriod lastServerTime) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: saveCloudLastServerTime");

    }


    @Override
    public DatePeriod readCloudLastServerTime() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCloudLastServerTime");
      
    }


    @Override
    public HashMap<Integer, DataRecord> readCloudRecordsByIds(ProductRef2[] ids) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCloudLastServerTime");
     
    }


    @Override
    public ProductRef2 getCustomerCardAccountId(String code) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getCustomerCardAccountId");
    }


    @Override
    public Integer getCustomerCardType(String cardCode) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getCustomerCardType");

    }


    @Override
    public ProductRef2 getCustomerAccountMotherId(ProductRef2 motherIdRequested) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: getCustomerAccountMotherId");
    }

    /**
     * The argument is discarded. readCloudNazwaKonta throws, so a value set here can never be read
     * back.
     */
    @Override
	public void setCloudNazwaKonta(String parametr) {
	}
    
    @Override
	public String readCloudNazwaKonta() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCloudNazwaKonta");

	}


    @Override
    public RecordCursor readPayInPayOutList(DatePeriod dateFrom, DatePeriod dateTo, String sequence, String cashRegisterName, ProductRef2 deviceId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readPayInPayOutList");
    }


    @Override
    public DataRecord readPosDocPaymentById(ProductRef2 summaryId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readPosDocPaymentById");
    }


    @Override
    public DataRecord readPayInPayOut(ProductRef2 summaryId, DataRequest query) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readPayInPayOut");
    }


    @Override
    public RecordCursor readFiscalReporList(DatePeriod dateFrom, DatePeriod dateTo, ProductRef2 shopId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readFiscalReporList");
    }


    @Override
    public DataRecord readFiscalReportDaily(ProductRef2 summaryId) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readFiscalReportDaily");
    }


	/**
	 * Returns null for any name, so no document type is ever resolved through this controller.
	 */
	@Override
	public FrozenReceiptEditor findDocumentTypeByName(String fiscalReportnameReport) {
		return null;
	}


	/**
	 * Returns a new zero-length array on each call, so callers find no options. Changing the
	 * result cannot affect later calls.
	 */
	@Override
	public String[] getSupportedOptions() {
		return new String[0];
	}

	/**
	 * Builds a new empty list of STRUCT values on every call. It is the only lot data this
	 * controller produces, because every lot read throws.
	 */
	@Override
	public RecordList createEmptyLotsDetails() {		
		return new DataList(ValueType.STRUCT);
	}


	/**
	 * Returns null regardless of the amounts and id passed in.
	 */
	@Override
	public DataRecord readCardPayment(ProductRef2 paymentAppForm, Amount value, String id, Amount changeValue) {
		return null;
	}


	@Override
	public HashMap<String, LotStock> findLot(ProductRef2[] productLotId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: findLot");
	}

    /**
     * Returns null for any warehouse, including a null id. Callers comparing dates must handle the
     * missing value.
     */
    @Override
    public DatePeriod getLastDocDate(ProductRef2 warehouseId) {
        return null;
    }


	/**
	 * No Pospremium backend is available here, so the result is always null and callers must check
	 * for it.
	 */
	@Override
	public PospremiumDbController getPospremiumBackend() {
		return null;
	}


	@Override
	public void changeStatusForDocument(ProductRef2 productLotId, int all) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: changeStatusForDocument");
	}


	@Override
	public HashMap<String, String> gastroServiceMapRead(int serviceTableId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: gastroServiceMapRead");
	}


	@Override
	public void gastroServiceMapWrite(int serviceTableId, HashMap<String, String> hashMap) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: gastroServiceMapWrite");
	}


	@Override
	public void clearAndroBillerFlag(ProductRef2 productId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: clearAndroBillerFlag");
	}


	@Override
	public boolean readAndroBillerFlag(ProductRef2 productId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readAndroBillerFlag");
	}


	@Override
	public List<DataRecord> customerCentralShopsRead(boolean ewidencjaSklepow) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: customerCentralShopsRead");
	}


	@Override
	public ConsentRecord[] readAvailableConsents(int[] accountIds) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readAvailableConsents");
	}


	@Override
	public PersonType[] readCustomerPersonType() throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readCustomerPersonType");
	}


	@Override
	public String productKompletyRead(ProductRef2 productId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: productKompletyRead");
	}


	@Override
	public ProductRef2 readLastDocId(int deviceId, int fiscalReporId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: readLastDocId");
	}


	/**
	 * No-op; the batch value is neither stored nor checked.
	 */
	@Override
	public void setLastSyncBatch(int value) {
	}


	/**
	 * Returns null even right after this class has thrown. The error text is only carried by the
	 * DatabaseException itself.
	 */
	@Override
	public String getLastErrorMessage() {
		return null;
	}


	/**
	 * Returns null rather than an empty cursor, whatever the devices, period and sort order.
	 * Reading from the result without a check fails.
	 */
	@Override
	public RecordCursor readReceiptsForPeriod(int[] deviceIds, DatePeriod dateFrom, DatePeriod dateTo, RecordAction linkSectionId, SortOrder sortOrder) {
		return null;
	}


	/**
	 * Always returns true, even though most operations here throw DatabaseException or return
	 * placeholders. It says nothing about whether any single method works on this database.
	 */
	@Override
	public boolean isSupportedByDb() {
		return true;
	}
	
	
    @Override
	public DatePeriod readServerTime(boolean emulation) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: odczytajCzas");
	}


	/**
	 * Always false. A caller that checks this before loyalty calls avoids
	 * updateLoyaltyPointsOnAccount and readLoyaltyPointsByAccount, which both throw here.
	 */
	@Override
	public boolean isLoyaltyEnabled() {
		return false;
	}


	/**
	 * Returns null for any id list, including an empty one.
	 */
	@Override
	public RecordCursor readReceiptsByIds(List<ProductRef2> listIdsAsText) {
		return null;
	}


	/**
	 * Returns null, not an empty list, so callers must check before iterating.
	 */
	@Override
	public ArrayList<DocumentSummary> readDocumentSummaries() {
		
		return null;
	}


	/**
	 * Returns null for any sequence and device, so callers must check before using the
	 * description.
	 */
	@Override
	public Pos72ReceiptDescription readReceiptDescription(int sequenceId, int deviceId, int debug) {
		return null;
	}


	@Override
	public void writeExternalReceiptIssueCancellation(ProductRef2 ccustomerId) throws DatabaseException {
		throw new DatabaseException(" Metoda nie obsługiwana: writeExternalReceiptIssueCancellation");
	}

	
	/**
	 * Returns null for every pair of ids.
	 */
	@Override
	public String getLocalizedName(int fiskalReporId, int shopCenterId) {
		return null;
	}


	/**
	 * Always false for any payment form, device and timestamp, so every such check reports no
	 * payment.
	 */
	@Override
	public boolean hasPaymentOn(int paymentFormId, ProductRef2 deviceId, DatePeriod timeStamp) {
		return false;
	}


	/**
	 * No-op; all three arguments are ignored and no drawer state is kept.
	 */
	@Override
	public void setCashDrawerState(boolean date, int algorithmId, int adr) {
	}


	/**
	 * Returns null rather than an empty map, so looking up a payment in the result needs a null
	 * check first.
	 */
	@Override
	public HashMap<Integer, PaymentSummary> readPaymentsByIds(int fiskalReporId) {
		return null;
	}


	/**
	 * No-op; the range is not validated, so min greater than max is accepted silently.
	 */
	@Override
	public void setBatchRange(int min, int max) {
	}


	/**
	 * No-op; none of the flags take effect on this database.
	 */
	@Override
	public void setEventFlags(boolean waitForBackup, int level, int objectId) {
	}


	/**
	 * Returns null for every combination of arguments.
	 */
	@Override
	public DocumentLink readTaxRateSummary(int deviceId, int sequenceId, int shiftNo, int moneyBoxId, int cloudStatus) {
		return null;
	}
	
	/**
	 * Returns null rather than an empty cursor for any period and id.
	 */
	@Override
    public RecordCursor readPayInPayOutSummary(DatePeriod dateFrom, DatePeriod dateTo, ProductRef2 payinpayoutsummaryId) {
        return null;
    }

}
