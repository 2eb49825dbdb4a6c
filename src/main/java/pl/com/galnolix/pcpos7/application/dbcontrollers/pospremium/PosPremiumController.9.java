package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import unnamed.Config;
import unnamed.Connection;
import unnamed.DataAccess2;
import unnamed.DataListener;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DateUtils;
import unnamed.DatePeriod;
import unnamed.Callback;
import unnamed.DbException;
import unnamed.ConnectionException;
import unnamed.ControlledOperation;
import unnamed.ItemFilter;
import unnamed.IdentifierFactory;
import unnamed.InterruptedOperationException;
import unnamed.NamedQueryParams;
import unnamed.PaymentTypeCodes;
import unnamed.Printer;
import unnamed.ProcessException2;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.ReceiptEditor;
import unnamed.ReceiptQueries;
import unnamed.ReceiptSaveResult;
import unnamed.RecordAction;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.RecordUtils;
import unnamed.ServiceException;
import unnamed.ValueType;
import unnamed.Amount;
import unnamed.AmountFactory;

/**
 * DataAccess2 backed by the pos72db layer. Most methods obtain the main connection, make one
 * library call and rethrow DbException or RecordException as DatabaseException, keeping the
 * original as the cause.
 */
class PosPremiumController implements DataAccess2 {
    ConcurrentHashMap<String, ProductRef2> refCache = null;
    
    ConcurrentHashMap<String, String> stringCache = null; 

    ControllerContext context;
    private Config config;
    private pl.com.galnolix.pos72db.Pos72Number pos72Number = pl.com.galnolix.pos72db.Pos72Number.ZERO;
    StockUpdater stockUpdater = null;
    private boolean initialized = false;
    String infoText = "";
    private String detailText = "";
    private int counter = 1;
    private int limitValue = 10000;
    private Thread workerThread = null;
    private String applicationName = "Application";
    boolean active = false;
    private ControllerSession session = null;
    
    private Boolean cachedLegacyFlag = null;
    private Boolean cachedHbaFlag = null;

         
    /**
     * Deactivates the POS entry identified by transactionId through PosDbOperator. A DbException
     * is printed and rethrown carrying its message text.
     */
    public void persistReceipt(ProductRef2 transactionId) throws DatabaseException {

        try {
            pl.com.galnolix.pos72db.PosDbOperator.deactivatePos(getMainConnection(), transactionId, true);
        } catch (DbException dbEx) {
            dbEx.printStackTrace();
            throw new DatabaseException(dbEx.getMessageText(),dbEx);
        }


    }

    public DataRecord fetchReceipt(ProductRef2 transactionId) throws DatabaseException {
        try {
            ProductRef2 ref = transactionId;
            Connection dbConn = getMainConnection();

            return pl.com.galnolix.pos72db.PosDbOperator.readScaleWithParams(ref, dbConn, getSettings(), true);
        } catch (DbException dbEx) {
            dbEx.printStackTrace();
            throw new DatabaseException(dbEx.getMessageText(),dbEx);
        } catch(RecordException recEx) {
            recEx.printStackTrace();
            throw new DatabaseException(recEx.getLocalizedMessage(), recEx);
        }
    }

    /**
     * The connection is released in finally, also when the listing fails.
     */
    RecordList fetchDocItems(int tileDocId)  throws DatabaseException  {
        Connection dbConn = null;

        try {

            dbConn = getMainConnection();
            return pl.com.galnolix.pos72db.PosDbOperator.listScales(dbConn,tileDocId, getSettings());

        } catch (DbException dbEx) {
            dbEx.printStackTrace();
            throw new DatabaseException(dbEx.getMessageText(),dbEx);
        } catch(RecordException recEx) {
            recEx.printStackTrace();
            throw new DatabaseException(recEx.getLocalizedMessage(), recEx);
        } finally {
            if (dbConn!=null)
                dbConn.release();
        }

    }

    /**
     * ConnectionException is wrapped as well, alongside DbException and RecordException. Nothing
     * is printed before rethrowing.
     */
    public DataRecord processReceipt(DataRecord rec, int transactionType) throws DatabaseException {

        try {
            Connection dbConn = getMainConnection();

            return pl.com.galnolix.pos72db.PosDbOperator.writeScale(rec, transactionType, dbConn, getStationName(), getSettings(), true);


        } catch (RecordException recEx) {
            throw new DatabaseException(recEx.getLocalizedMessage(), recEx);
        } catch (DbException dbEx) {
            throw new DatabaseException(dbEx.getLocalizedMessage(), dbEx);
        } catch(ConnectionException connEx) {
            throw new DatabaseException(connEx.getLocalizedMessage(), connEx);
        }





    }

    public void updateReceiptRecord(DataRecord receipt) throws DatabaseException {

        Connection dbConn = null;

        try {

            dbConn = getMainConnection();
            pl.com.galnolix.pos72db.PosDbOperator.writeScaleParams(receipt, dbConn, getSettings(), true);

        } catch (RecordException recEx) {
            throw new DatabaseException(recEx.getLocalizedMessage(), recEx);
        } catch (DbException dbEx) {
            throw new DatabaseException(dbEx.getLocalizedMessage(), dbEx);

        } catch(ConnectionException connEx) {
            throw new DatabaseException(connEx.getLocalizedMessage(), connEx);
        }

    }

    /**
     * Records a work start or end event for the operator. A repeat of the same event kind within
     * 24 hours of the previous one is not logged, and the result is then FlagPair(false, true).
     * Otherwise the event is logged and the result is FlagPair(true, false).
     */
    @Override
    public ReceiptSaveResult recordOperatorWorkTime(ProductRef2 accessKey, boolean isEnd) throws DatabaseException {

        ControlledOperation eventType = null;
        boolean proceed = true;

        try {
            if (isEnd)
                eventType = ControlledOperation.RcpEventOperatorWorkEndTime;
            else
                eventType = ControlledOperation.RcpEventOperatorWorkStartTime;

            Connection dbConn = getMainConnection();
            
            pl.com.galnolix.pos72db.WorkTimeEvent evt = DrawerCommands.findLastWorkEvent(dbConn, getStation(), accessKey, true);
            if (evt!=null) {

                // Only the most recent event is compared. With no earlier event, or when the last
                // event was of the other kind, the new one is always logged, whatever its age.
                if (evt.code()==DrawerCommands.eventCode(eventType)) {
                    java.util.Date now = DateUtils.now().toDate();
                    // 24*60*60*1000 = 86,400,000 ms. This fits in an int before it is subtracted
                    // from the long time value.
                    long aDayAgo = now.getTime()-(24*60*60*1000);
                    java.util.Date lastEvtTime = evt.time().toDate();
                    if (aDayAgo<lastEvtTime.getTime()) {
                        // powtórne zgłoszenie tego samego zdarzenia w ciągu doby
                        // traktujemy jako błędne
                        proceed = false;
                    }
                }
            }

            if (proceed) {
                if (isEnd) {
                    DrawerCommands.logWorkEvent(getMainConnection(), ControlledOperation.RcpEventOperatorWorkEndTime, getStation(), accessKey, this.getStationName(), isLocal(),true);
                } else {
                    DrawerCommands.logWorkEvent(getMainConnection(), ControlledOperation.RcpEventOperatorWorkStartTime, getStation(), accessKey, this.getStationName(), isLocal(),true);

                }
            }

        } catch(Throwable inEx) {
            // Any failure, runtime errors included, reaches the caller as DatabaseException.
            throw new DatabaseException(inEx.getLocalizedMessage(), inEx);
        }

        // The two flags are always opposite: the first is whether the event was logged.
        return new FlagPair(proceed, !proceed);
    }



    /**
     * In local mode the local database is used, unless the shift flag is set. In that case an
     * exception is thrown instead of falling back to the main connection. Outside local mode the
     * main connection is always returned.
     */
    Connection getActiveConnection() throws DatabaseException {
        if (isLocal()) {
            if (OperatorShiftDb.getShiftFlag())
                throw new DatabaseException("Nie ma dostępu do bazy zdalnej ponieważ praca na w systemie offline");
            else
                return getLocalDb().open();
        } else {
            return getMainConnection();
        }
        
    }
    
    /**
     * The global overwrite-all setting takes precedence. The LocalDatabase entry, default false,
     * is read only when that setting is off.
     */
    boolean isSyncOverwriteEnabled() {
        
        if (pl.com.galnolix.pcpos7.application.main.AppSettings.isOverwriteAll())
            return true;
        
        return config.getBoolean("LocalDatabase","SynchronizeDocumentOverwrite", false);
    }
    
    
    /**
     * Defaults to 15 minutes when LocalDatabase has no such entry.
     */
    int getMaxTimeDifferenceMinutes() {
        return config.getInt("LocalDatabase", "MaxAllowedTimeDifferenceMinutes", 15);
    }

    @Override
    public void setRemoteStockDataSource(DataListener stockSource) {
    	
    	System.out.println("setRemoteStockDataSource: " + stockSource.toString());
    	
        // The stock updater is initialised from config before the source is attached. If
        // initialisation fails, the exception is printed, the source is not set and the caller
        // sees no error.
        try {
            initStockUpdater(config);
            // Ustawiamy zdalne źródło danych
            stockUpdater.setDataSource(stockSource);
        } catch(DatabaseException dbEx) {
            dbEx.printStackTrace();
        }
        
    }

    @Override
    public ProductRef2 buildReceipt(DataRecord inRecord) throws DatabaseException {

        try {
            ProductRef2 ref = PosPremiumOperatorDb.writeProfile(
                    getMainConnection(),
                    inRecord,
                    getSettings(),
                    getStationName(),
                    pl.com.galnolix.pos72db.CurrencyWriteMode.NORMAL, false,
                    true, true);

            return ref;
        } catch(RecordException recEx) {
            throw new DatabaseException(recEx.getMessage(),recEx);
        } catch (DbException inEx) {
            throw new DatabaseException(inEx.getMessage(),inEx);
        }

    }

    @Override
    public DataRecord[] searchRecords(String key) throws DatabaseException {
        try {
            
            // The choice follows the same local/shift rule as getActiveConnection. The difference
            // is that a set shift flag switches to the main connection here instead of throwing.
            if (isLocal() && !OperatorShiftDb.getShiftFlag())
                return pl.com.galnolix.pos72db.LotQueries.findLotsByNumber(key,true,getSettings(),getLocalDb().open(),true);
            else
                return pl.com.galnolix.pos72db.LotQueries.findLotsByNumber(key,true,getSettings(),getMainConnection(),true);
            
        } catch(Throwable th) {
            th.printStackTrace();
            throw new DatabaseException(th.getMessage(), th);
        }
    }

    @Override
    public HashMap<String, Amount> loadItemMap(String[] keys)
            throws DatabaseException {
        try {
            
            return pl.com.galnolix.pos72db.LotQueries.sumRemainingByLotNumbers(keys, getSettings(), getMainConnection(),true);
        } catch(Throwable th) {
            th.printStackTrace();
            throw new DatabaseException(th.getMessage(), th);        	
        }        
    }

    public boolean isInitialized()  {
        return initialized;
    }
    
    
    @Override
    public ReceiptEditor createEventSource() {
        return new ReceiptEditorAdapter(new ReceiptEditorCallbacks(this));
    }




    @Override
    public RecordCursor listAirlines() throws DatabaseException {

        try {
            return pl.com.galnolix.pos72db.AirlineInfo.listAirlines(getMainConnection(), getSettings());
        } catch(DbException dbEx) {
            throw new DatabaseException(dbEx.getMessage(), dbEx);
        }

    }

    @Override
    public RecordCursor listClosedCashiers() throws DatabaseException {

        try {
            return pl.com.galnolix.pos72db.AirlineInfo.listClosedCashiers(getMainConnection(), getSettings());
        } catch(DbException dbEx) {
            throw new DatabaseException(dbEx.getMessage(), dbEx);
        }

    }

    @Override
    public void setReceiptFlag(ProductRef2 ref, boolean value) throws DatabaseException {

        try {
            ProductDbAccess.setActive(ref, value,getMainConnection(),
                    getSettings(),
                    true);

        } catch(DbException dbEx) {
            throw new DatabaseException(dbEx.getMessage(), dbEx);
        }

    }

    @Override
    public void removeReceipt(ProductRef2 ref) throws DatabaseException {

        try {

            pl.com.galnolix.pos72db.DbLibDocument.clearReceiptData(ref, getMainConnection(),getSettings(),true);


        } catch(DbException dbEx) {
            throw new DatabaseException(dbEx.getMessage(), dbEx);
        } catch(RecordException recEx) {
            throw new DatabaseException(recEx.getMessage(), recEx);
        }

    }

    /**
     * Summarises cash from the operator's newest active cashier clearing. Result is false when
     * there is none. Otherwise the map holds ShiftCloseTime, the default-currency cash and a list
     * of non-zero foreign-currency cash amounts converted at their stored rate.
     */
    @Override
    public DataRecord buildCashierClearingReport(ProductRef2 cashierId) throws ProcessException2 {

        Connection dbConn = null;
        try {

            // Uses the local database when offline work is allowed and the main connection
            // otherwise. Either one is released in finally.
            if (isOfflineAllowed()) {
                dbConn = getLocalDb().open();
            } else
                dbConn = getMainConnection();

            int operatorId = -1;

            // Without a cashier, the operator is taken from the newest active clearing of type 0.
            // If there is none, operatorId stays -1 and the next query looks up operator -1.
            if (cashierId==null) {
                String sql = " SELECT cashierId FROM CashierClearing " +
                        " WHERE CCId=(select max(ccid) FROM CashierClearing WHERE  type = 0 AND IsActive = 1) ";

                ArrayList params = NamedQueryParams.createParamList();
                DataRecord rec = NamedQueryParams.queryOne(dbConn, sql, params, (QueryOptions) null,false);
                if (rec!=null && rec.getValue("cashierid")!=null) {
                    operatorId = AmountFactory.of(rec.getValue("cashierid")).toInt();
                }
            } else
                operatorId = getSettings().idOf(cashierId);

            // The newest active clearing by OperationTime is the one reported. Only its CCId and
            // ShiftId select the payment rows.
            final String sql_query = "select * from CashierClearing where OperatorId = :dOperatorId and IsActive = 1 order by OperationTime desc";
            final String sql_query1 ="select CCP.*, (select IsDefault from Currency C where CCP.CurrencyId = C.CurrencyId) as IsDefaultCurrency, " +
                    " (select Type from PaymentForm PF where CCP.PaymentFormId = PF.PaymentFormId) as PfType, " +
                    " (select CurrencyRate from CCCurrency CCC where CCC.CCId = CCP.CCId and CCC.OperatorId = CCP.OperatorId and CCP.ShiftId = CCP.ShiftId and CCC.CurrencyId = CCP.CurrencyId) as CurrencyRate" +
                    " from CCPayment CCP where CCId = :dCCId and ShiftId = :dShiftId and OperatorId = :dOperatorId order by CurrencyId, PaymentFormId";
            int ccId = -1;
            int shiftId = -1;
            DataMap OutDt = new DataMap();

            ArrayList prms = NamedQueryParams.createParamList();
            prms.add(NamedQueryParams.param("dOperatorId", operatorId));
            DataRecord dtRec = NamedQueryParams.queryOne(dbConn,sql_query,prms,(QueryOptions) null,false);
            Amount totalDefCurr = null;
            if (dtRec!=null) {

                // Starts at zero, so CashInDefaultCurrency is 0 rather than null when no
                // default-currency cash row exists.
                totalDefCurr = AmountFactory.ZERO;

                DatePeriod closeTime = DateUtils.parseDate(dtRec.getDateValue("ShiftStop"));
                ccId = dtRec.getInt("CCId").intValue();
                shiftId = dtRec.getInt("ShiftId").intValue();

                OutDt.put("Result", true);
                OutDt.put("ShiftCloseTime", closeTime.toDate());

                DataList CashOutValues = new DataList(ValueType.STRUCT);

                prms = NamedQueryParams.createParamList();
                prms.add(NamedQueryParams.param("dOperatorId", operatorId));
                prms.add(NamedQueryParams.param("dCCId", ccId));
                prms.add(NamedQueryParams.param("dShiftId", shiftId));
                RecordCursor iReader = NamedQueryParams.queryMany(dbConn, sql_query1, prms,(QueryOptions) null, false);
                while (iReader.next()) {
                    dtRec = iReader.getRecord();

                    DataMap CCPayment = new DataMap();
                    boolean IsDefaultCurrency = (dtRec.getInt("IsDefaultCurrency").intValue()==1) ? true : false;
                    int PfType = dtRec.getInt("PfType").intValue();

                    // Only cash payment forms are summed. All other payment types are skipped.
                    if (PfType==PaymentTypeCodes.codeOf(Printer.CASH)) {

                        if (IsDefaultCurrency) {
                            // The amount is assigned, not added. If several default-currency cash
                            // rows exist, the last one read wins.
                            totalDefCurr = AmountFactory.of(dtRec.getValue("TotalCashier"));
                        } else {
                            int CurrencyId = getSettings().idOf(RecordUtils.toKey(dtRec.getObject("CurrencyId")));
                            Amount CurrencyRate = AmountFactory.of(dtRec.getValue("CurrencyRate"));
                            Amount ValueInCurrency = AmountFactory.of(dtRec.getValue("TotalCashier"));
                            // Converts to the default currency and rounds to 2 places, e.g. 100 at
                            // rate 4.3215 gives 432.15.
                            Amount Value = ValueInCurrency.multiply(CurrencyRate).round(2);

                            CCPayment.put("CurrencyId", CurrencyId);
                            CCPayment.put("CurrencyRate", CurrencyRate.toValue());
                            CCPayment.put("ValueInCurrency", ValueInCurrency.toValue());
                            CCPayment.put("Value", Value.toValue());

                            // Foreign amounts of zero are left out of CashOutValues.
                            if (!ValueInCurrency.isZero())
                                CashOutValues.add(CCPayment);
                        }
                    }
                }
                // The reader is closed only on the normal path.
                iReader.close();

                OutDt.put("CashOutValues", CashOutValues);
                OutDt.put("CashInDefaultCurrency", totalDefCurr.toValue());

            } else {
                OutDt.put("Result", false);
            }

            return OutDt;

        } catch(Throwable th) {
            // Every failure, connection errors included, reaches the caller as ProcessException2.
            throw new ProcessException2(th.getMessage(), th);
        } finally {
            if (dbConn!=null)
                dbConn.release();
        }
    }

    /**
     * Runs the progress task on a new thread and blocks the caller on dbConn.await(). Any error
     * the task stored is rethrown here on the calling thread, so the check must come after the
     * wait. An interrupted wait is only printed, and the error check still runs.
     */
    @Override
    public void runWithProgress(Callback dbConn, String message, String title, boolean isCancelable) throws DatabaseException {

        ProgressTask task = new ProgressTask(this, dbConn,message, title, isCancelable);
        new Thread(task).start();

        try {
             dbConn.await();
        } catch(InterruptedOperationException inEx) {
            inEx.printStackTrace();
        }

        if(task.error!=null)
            throw task.error;

    }

    @Override
    public RecordCursor listPeriodRecords(DatePeriod fromTime, DatePeriod toTime) throws DatabaseException {

        try {
            return pl.com.galnolix.pos72db.ItemInfoWriter.listItemInfoBetween(getMainConnection(), fromTime, toTime, true);
        } catch(DbException inEx) {
            throw new DatabaseException(inEx.getMessage(), inEx);
        }
    }


    
    
    /**
     * All three config methods work on the "Config" store by header and key. For reads,
     * RecordException is wrapped as well.
     */
    @Override
    public String getConfigValue(String header, String key) throws DatabaseException {
    	try {
    		return pl.com.galnolix.pos72db.DocumentNumberFormats.getConfigValue(getMainConnection(),"Config",header,key,true);
    	} catch(DbException dbEx) {
    		throw new DatabaseException(dbEx.getMessage(),dbEx);
    	} catch(RecordException recEx) {
    		throw new DatabaseException(recEx.getMessage(),recEx);
    	}
    }
    
    @Override
    public void setConfigValue(String header, String key, String value, boolean update) throws DatabaseException {
    	
    	try {
    		// With update set, the value is written through forceConfigValue. Otherwise
    		// setConfigValue is used.
    		if (update)
    			pl.com.galnolix.pos72db.DocumentNumberFormats.forceConfigValue(getMainConnection(),"Config",header,key,value,true);
    		else		
    			pl.com.galnolix.pos72db.DocumentNumberFormats.setConfigValue(getMainConnection(),"Config",header,key,value,true);
    	} catch(DbException dbEx) {
    		throw new DatabaseException(dbEx.getMessage(),dbEx);
    	}
    }
    
    @Override
    public void removeConfigValue(String header, String key) throws DatabaseException {
    	
    	try {
    		pl.com.galnolix.pos72db.DocumentNumberFormats.removeConfigValue(getMainConnection(), "Config",header,key,true);
    	} catch(DbException dbEx) {
    		throw new DatabaseException(dbEx.getMessage(),dbEx);
    	}
    	
    }
    
    @Override
    public Amount calculateAmount(ProductRef2 posRef, Amount quantity, ProductRef2 itemRef) throws DatabaseException, DbException {
        return pl.com.galnolix.pos72db.PriceCalculator.calculate(posRef,quantity,itemRef,getMainConnection(), true);
    }
    
    @Override
    public RecordCursor listItemsByFilter(int[] mask,
                                   DatePeriod fromTime, 
                                   DatePeriod toTime, 
                                   RecordAction target, 
                                   ProductRef2 userRef, 
                                   Integer customerId, 
                                   ItemFilter filt) throws ServiceException {

    	try {
    		
    		Connection dbConn = getMainConnection();     		
    		return ReceiptQueries.buildReceiptQuery(dbConn,
    											  mask,
    											  fromTime, 
    											  toTime, 
    											  false, 
    											  getSettings(), 
    											  target,
    											  userRef,
    											  customerId, 
    											  true,
    											  filt);
    	} catch(DbException dbEx) {
    		throw new ServiceException(dbEx.getMessage(),dbEx);
    	} catch(RecordException recEx) {
    		throw new ServiceException(recEx.getMessage(),recEx);
    	} catch(DatabaseException inEx) {
            // A DatabaseException, such as one raised while obtaining the connection, is printed
            // and null is returned. Callers must handle a null cursor. DbException and
            // RecordException become ServiceException.
            inEx.printStackTrace();
    		return null; 
    	}
          	

    }    
    
    @Override
    public RecordCursor listReceiptsInRange(DatePeriod beginDate, 
    		                                DatePeriod endDate,
    		                                ProductRef2 customerRef) throws ServiceException {
    	try {

    		Connection dbConn = getMainConnection();
            return ReceiptQueries.findDriverReceipts(dbConn, beginDate, endDate, getSettings(), customerRef);
    	} catch(Throwable inEx) {
    		throw new ServiceException(inEx.getMessage(),inEx);
    	}
    }


    
    @Override
    public DataRecord getRecordById(int key) throws DatabaseException {
        try {

        	Connection dbConn = getMainConnection();
            return pl.com.galnolix.pos72db.LotQueries.findControlProfile(key, getSettings(), dbConn, true);
	        
        } catch(DbException dbEx) {
            dbEx.printStackTrace();
            throw new DatabaseException(dbEx.getMessageText(), dbEx);
        } catch(RecordException r) {
            r.printStackTrace();
            throw new DatabaseException(r.getLocalizedMessage(), r);
        }
    }

    @Override
    public RecordCursor listReceiptItems(int lotId) throws DatabaseException {
        try {
            Connection dbConn = getMainConnection();
            return pl.com.galnolix.pos72db.ReceiptItemDb.listItems(dbConn, lotId, false, true);
        } catch(DbException inEx) {
            throw new DatabaseException(inEx.getMessage(),inEx);
        }
    }

    @Override
    public void saveRecords(DataRecord[] list) throws DatabaseException {
        try {
            Connection dbConn = getMainConnection();
            pl.com.galnolix.pos72db.ReceiptItemDb.saveItems(dbConn, list, true);
        } catch(DbException dbEx) {
            throw new DatabaseException(dbEx.getMessage(),dbEx);
        }
    }

    @Override
    public int insertRecord(DataRecord inRecord, IdentifierFactory settings)
            throws DatabaseException {
        try {
            Connection dbConn = getMainConnection();
            return pl.com.galnolix.pos72db.ReceiptItemDb.saveItem(dbConn, inRecord, settings,getStationName(), true);
        } catch(DbException dbEx) {
            throw new DatabaseException(dbEx.getMessage(),dbEx);
        }
    }

    @Override
    public void updateRecordFlag(DataRecord inRecord, boolean value)
            throws DatabaseException {
        try {
            Connection dbConn = getMainConnection();
            pl.com.galnolix.pos72db.ReceiptItemDb.updateItem(dbConn, inRecord, value,true);
        } catch(DbException inEx) {
            throw new DatabaseException(inEx.getMessage(),inEx);
        }
    }

    @Override
    public RecordCursor listFilteredReceipts(DatePeriod fromDate, DatePeriod toDate, int[] accounts, ProductRef2 placeRef, int filterMask, int[] segmentFilter, int[] flagMask, ProductRef2[] udf) throws DatabaseException {

        try {
            return pl.com.galnolix.pos72db.ReceiptItemDb.listFilteredItems(getSettings(),
                                                   getMainConnection(),
                                                   fromDate,
                                                   toDate,
                                                   accounts,
                                                   placeRef,
                                                   filterMask,
                                                   segmentFilter,
                                                   flagMask,
                                                   udf, true);
        } catch(DbException inEx) {
            throw new DatabaseException(inEx.getMessage(),inEx);
        }

    }

    @Override
    public RecordCursor listByKey(String key) throws DatabaseException {
        try {
            return pl.com.galnolix.pos72db.ItemInfoWriter.findItemInfoByKey(getMainConnection(), pl.com.galnolix.pos72db.DescriptionType.LOOKUP_KEY, key, true);
        } catch(DbException dbEx) {
            throw new DatabaseException(dbEx.getMessage(), dbEx);
        }
    }

    @Override
    public DataRecord getReceiptItemInfo(int posId, int receiptId, int itemId) throws DatabaseException {
        try {

            pl.com.galnolix.pos72db.ReceiptItem rcpItems = pl.com.galnolix.pos72db.ReceiptItem.loadItem(getMainConnection(), posId, receiptId,itemId, true);
            DataMap m = new DataMap();

            m.put("PosId",rcpItems.getPosId());
            m.put("ReceiptId",rcpItems.getReceiptId());
            m.put("ReceiptItemId",rcpItems.getReceiptItemId());
            m.put("Quantity",rcpItems.getQuantity().toDecimal());
            // IsStorno is true only when the storno flag equals 1.
            m.put("IsStorno", (rcpItems.getStornoFlag().intValue()==1) );

            String sentToKitchenLocalValue =
                    pl.com.galnolix.pos72db.ItemInfoWriter.readItemInfo(getMainConnection(), posId, receiptId, itemId,
                                                    pl.com.galnolix.pos72db.DescriptionType.SENT_TO_KITCHEN, true);

            // Only the exact text "true" counts as sent. Null, empty or any other text reads as
            // false.
            boolean alreadySentToKitchenFlag = ((sentToKitchenLocalValue== null) || (sentToKitchenLocalValue.isEmpty())) ? false : sentToKitchenLocalValue.equals("true");

            m.put("SentToKitchen", alreadySentToKitchenFlag);

            String itemBlockSendToKitchenValue =
                    pl.com.galnolix.pos72db.ItemInfoWriter.readItemInfoByCode(getMainConnection(), posId, receiptId, itemId, 29, true);

            boolean itemBlockSendToKitchenFlag ;

            // Only "1" counts as blocked, which is the value markSentToKitchen writes.
            itemBlockSendToKitchenFlag = ((itemBlockSendToKitchenValue== null) || (itemBlockSendToKitchenValue.isEmpty())) ? false : itemBlockSendToKitchenValue.equals("1");

            m.put("itemBlockSendToKitchen", itemBlockSendToKitchenFlag);

            String UUID = pl.com.galnolix.pos72db.ItemInfoWriter.readItemInfo(getMainConnection(), posId, receiptId, itemId, pl.com.galnolix.pos72db.DescriptionType.UUID, true);
            m.put("UUID",UUID);

            return m;
        } catch(Exception dbEx) {
            throw new DatabaseException(dbEx.getMessage(), dbEx);
        }
    }

    @Override
    public void markSentToKitchen(DataRecord selection) throws DatabaseException {

        Connection dbConnection = getMainConnection();

        try {


            DataRecord rcp = selection.getRecord("Receipt");

            // If the transaction UUID matches no stored receipt, this station's id and receipt -1
            // are used.
            int posId = getSettings().idOf(getStation());
            int receiptId = -1;

            ProductRef2 rcpRef = findReceiptByUuid(rcp.getString("TransactionUUID"));
            if (rcpRef!=null) {
                int[] v = getSettings().pairOf(rcpRef);
                posId = v[0];
                receiptId = v[1];
            }

            RecordList items = rcp.getList("DocItems");
            for(int l=0; l < items.size(); l++) {
                DataRecord itm = (DataRecord)items.get(l);

                boolean  sentToKitchenFlag = itm.getBoolean("SentToKitchen");
                boolean itemBlockSendToKitchenFlag = false;

                // A record without the itemBlockSendToKitchen key counts as not blocked.
                if (itm.contains("itemBlockSendToKitchen"))
                    itemBlockSendToKitchenFlag = itm.getBoolean("itemBlockSendToKitchen");

                // Items are matched by their UUID. When several rows match, the last one read
                // wins. When none match, itemId stays -1 and nothing is written for that item.
                RecordCursor result =  pl.com.galnolix.pos72db.ItemInfoWriter.findItemInfoByKey(dbConnection, pl.com.galnolix.pos72db.DescriptionType.UUID, itm.getString("UUID"), false);
                int itemId = -1;
                while(result.next()) {
                    DataRecord rec = result.getRecord();
                    itemId = rec.getValue("ReceiptItemId").intValue();
                }

                if (itemId > 0) {
                    pl.com.galnolix.pos72db.ItemInfoWriter.writeItemInfo(String.valueOf(sentToKitchenFlag),
                            pl.com.galnolix.pos72db.DescriptionType.SENT_TO_KITCHEN,
                            posId,
                            receiptId,
                            itemId,
                            dbConnection,
                            false);
                }

                // The block marker is only ever set to "1" here. A false flag leaves an earlier
                // marker untouched. Code 29 is the same code getReceiptItemInfo reads back.
                if (itemId > 0 && itemBlockSendToKitchenFlag) {
                    // Tutaj oznaczamy pozycję jako blokowaną do wysyłki do kuchni
                    pl.com.galnolix.pos72db.ItemInfoWriter.writeItemInfoCode("1",29,posId,receiptId,itemId,dbConnection,false);
                }
                // The cursor is closed only when the item is processed without an exception.
                result.close();
            }



        } catch(Exception inEx) {
            throw new DatabaseException(inEx.getMessage(),inEx);
        } finally {
            // The connection is released even when an item fails part way through the list.
            if (dbConnection!=null)
                dbConnection.release();
        }




    }

    /**
     * Returns null both when no receipt has this UUID and when the lookup itself fails. A failure
     * is only printed.
     */
    @Override
    public ProductRef2 findReceiptByUuid(String key) {

        ProductRef2 ref = null;
        try {

            int[] v = Pos72ReceiptDescription.findIdsByUuid(getMainConnection(),key, true);
            if (v!=null) {
                ref = getSettings().refOf(v);
            }

        } catch(Exception e) {
            e.printStackTrace();;
        }
        
        return ref;
    }
    
    @Override
    public String readReceiptField(ProductRef2 ref, pl.com.galnolix.pos72db.OperatorConfigKey key, String defaultValue) throws DatabaseException {

        // The connection is released in finally. Any exception from the lookup is printed and
        // wrapped.
        Connection dbConn = getMainConnection();
        String result = null;
        try {

            result = pl.com.galnolix.pos72db.OperatorConfigStore.loadOperatorConfigByEnum(dbConn,
                                                     getSettings().idOf(ref), key, defaultValue, false);

        } catch(Exception inEx) {
            inEx.printStackTrace();
            throw new DatabaseException(inEx.getMessage(), inEx);
        } finally {
            if (dbConn!=null)
                dbConn.release();
        }

        return result;

    }

    /**
     * For the two column-layout keys the value is stored as numbered parts of at most 255
     * characters. A 600-character value becomes parts 0, 1 and 2 holding 255, 255 and 90
     * characters. selectDate is stored whole as part 0, and any other key writes nothing.
     */
    @Override
    public void writeReceiptField(ProductRef2 ref, pl.com.galnolix.pos72db.OperatorConfigKey key, String subkey, String value) throws DatabaseException {

        // The connection is taken outside the try, so a failure to obtain it is not wrapped again.
        // Release runs only once a connection is held.
        Connection dbConn = getMainConnection();
        try {
            if(key == pl.com.galnolix.pos72db.OperatorConfigKey.selectDate) {
                pl.com.galnolix.pos72db.OperatorConfigStore.saveOperatorConfigValue(dbConn, getSettings().idOf(ref),key,subkey,0,value,true, false);
            }
            else {
                if (key == pl.com.galnolix.pos72db.OperatorConfigKey.documentListColumn ||
                        key == pl.com.galnolix.pos72db.OperatorConfigKey.documentColumn) {

                    // Existing parts are deleted before the new ones are written, so a shorter
                    // value leaves no stale higher-numbered parts behind. An empty value writes no
                    // parts at all, so the key ends up removed. A null value fails only after the
                    // delete has already run.
                    int standardDatabaseValueSize = 255;

                    // Usuwamy pozycję a potem wszystko zapisujemy do bazy danych
                    pl.com.galnolix.pos72db.OperatorConfigStore.deleteOperatorConfigByEnum(dbConn, getSettings().idOf(ref),key,subkey,false);

                    // Wartość dzielimy na kolejne części po 255 znaków
                    List<String> macroValues = new ArrayList<String>((value.length() + standardDatabaseValueSize - 1) / standardDatabaseValueSize);
                    // The list capacity (length + 254) / 255 equals the number of parts, e.g. (600
                    // + 254) / 255 = 3 and (510 + 254) / 255 = 2.
                    for (int start = 0; start < value.length(); start += standardDatabaseValueSize)
                        macroValues.add(value.substring(start, Math.min(value.length(), start + standardDatabaseValueSize)));;

                    for (int i=0; i < macroValues.size(); i++) {
                        pl.com.galnolix.pos72db.OperatorConfigStore.saveOperatorConfigValue(dbConn, getSettings().idOf(ref),key,subkey,i,macroValues.get(i),false, false);
                    }
                }
            }
        } catch(Exception inEx) {
            inEx.printStackTrace();
            throw new DatabaseException(inEx.getMessage(), inEx);
        } finally {
            if (dbConn!=null)
                dbConn.release();
        }
    }

}
