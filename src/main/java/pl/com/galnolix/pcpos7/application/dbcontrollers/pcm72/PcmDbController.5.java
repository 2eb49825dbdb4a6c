package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import java.util.logging.Level;
import unnamed.PointsRules;
import unnamed.DatabaseException;
import unnamed.ConfigException;
import unnamed.DataType;
import unnamed.DataRequest;
import unnamed.ConnectionHolder;
import unnamed.ConnectionListener;
import unnamed.CacheMode;
import unnamed.StockChangeMode;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.ValueType;
import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;

/**
 * DbController backed by connections from connectionProvider. Each write runs in its own
 * transaction, is committed on success, is rolled back on ConfigException, DatabaseException or
 * RecordException, and releases its connection in finally.
 */
class PcmDbController implements DbController {

    /**
     * This sentinel means no default operator id is set. While defaultId equals it, documents
     * without a session are not written to the change log.
     */
    static final Integer NO_ID = -1;
    private final String dateTimeFormat = "yyyyMMddHHmmss";
    private String schemaName = "";
    private ConnectionHolder dbSchema = null;
    private ConnectionProvider connectionProvider = null;
    private CacheMode scope = CacheMode.ALL;
    private Integer defaultId = NO_ID;
    private ProductRef2 operator = null;

    private DbLocation dbMode = DbLocation.REMOTE_DB;
    
    private boolean flagAc = false;
    private boolean flagAd = false;
    
    private boolean monitoringEnabled = true;
    
    private Boolean autoCommit2 = true;
    private boolean autoRefund = false;

    final int maxRetries = 12;
    int counter = 0;
    int step = 1;
    
    IdentifierFactory idResolver = null;
    String docPrefix = "";
    private Boolean printEnabled = true;
    private StockChangeMode printMode = StockChangeMode.YES;
    String description;
    final Integer batchSize = 2000;
    
    private boolean forced = false;
    
    private Integer cashRegisterId = 0;
    
    SchedulePriceBuffer resultCache;
    
    private ArrayList<ConnectionListener> listeners = new ArrayList<>();

    private boolean fullTaxFlag = true;
    
    private int cachedCount = 0;
    
    @Override
    public DataRecord readCustomer(ProductRef2 keyRef, boolean forUi) throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();
        Integer searchedKey;
        try {
            // A reference that cannot be turned into an id surfaces as a DatabaseException, not a
            // RecordException.
            searchedKey = new Integer(idResolver.toId(keyRef));
        } catch (RecordException ex){
            throw new DatabaseException(ex.getMessage(), ex);
        }

        DataRecord result = DbQueries.readRecord(connection, CustomerQueries.selectById(searchedKey), idResolver);

        return result;
    }

    @Override
    public DataRecord saveCustomer(DataRecord customerRecord) throws DatabaseException, ConfigException {
        return writeCustomer(customerRecord, false);
    }

    public DataRecord writeCustomerDirect(DataRecord customerRecord, boolean flag) throws DatabaseException, ConfigException {
        return writeCustomer(customerRecord, flag);
    }

    private DataRecord writeCustomer(DataRecord customerDR, boolean directWrite) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();
        DataRecord result = null;

        try {
            beginTransaction(connection);
            // With flagAc off, every customer is written the same way. With it on, the flag check
            // decides the statement, and only for an existing CustomerId.
            if(flagAc != true) {

                result = DbQueries.writeRecord(connection, customerDR, CustomerQueries.writeStatement(customerDR),
                                                 CustomerQueries.writeParams(customerDR, idResolver),
                                                 "CustomerId", DataType.CUSTOMER, getLastIdQuery(), idResolver);
            } else {
                ProductRef2 contractorId = customerDR.getRef("CustomerId");
                if( contractorId.isNull()){
                    result = DbQueries.writeRecord(connection, customerDR, CustomerQueries.writeStatement(customerDR),
                                                 CustomerQueries.writeParams(customerDR, idResolver),
                                                 "CustomerId", DataType.CUSTOMER, getLastIdQuery(), idResolver);

                } else {
                    Boolean customerDefFlagA = false;
                    Integer contractorIndex;
                    // A direct write skips the database flag check and always writes as if the
                    // flag were false.
                    if(directWrite)
                        customerDefFlagA = false;
                    else{
                        contractorIndex = new Integer(idResolver.toId(contractorId));
                        customerDefFlagA = DbQueries.checkFlag(connection, CustomerQueries.flagQuery(), contractorIndex, "Kontrahent");
                    }

                    result = DbQueries.writeRecord(connection, customerDR, CustomerQueries.writeStatement(customerDefFlagA),
                                                              CustomerQueries.writeParams(customerDR, customerDefFlagA, idResolver),
                                                              "CustomerId", DataType.CUSTOMER, getLastIdQuery(), idResolver);
                }
            }

            // Listeners are told before the commit. Customer writes pass true here, while the
            // other notifications in this class pass false.
            notifyListeners(RecordUtils.toCursor(result), DataType.CUSTOMER, true);

            commitQuietly(connection);
        } catch (ConfigException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch (DatabaseException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch (RecordException ex) {
            rollbackQuietly(connection);
            throw new DatabaseException("[TPcmDbController:customerWrite]" + describe() + "Błąd przy odczycie ID kontrahenta ", ex);
        } finally {
            // The connection is released on every path, including after a rethrow.
            connection.release();
        }

        return result;
    }
    
    @Override
    public DataRecord readCustomerById(ProductRef2 referenceFromCartItem) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();
        DataRecord result = null;

        try {
            beginTransaction(connection);
            Integer customerId = new Integer(idResolver.toId(referenceFromCartItem));
            
            result =  DbQueries.executeForRef(connection, referenceFromCartItem, CustomerQueries.refStatement(),
                                  CustomerQueries.refParams(customerId)); 
            notifyListeners(RecordUtils.toCursor(result), DataType.CUSTOMER, false);
            commitQuietly(connection);
        } catch (ConfigException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch (DatabaseException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch (RecordException ex) {
            rollbackQuietly(connection);
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            connection.release();
        }
        
        return result;
        
    }

    public RecordCursor listCustomers(boolean forUi) throws DatabaseException  {
        DbConnection3 connection = connectionProvider.getConnection();
        return DbQueries.listRecords(connection, CustomerQueries.selectAll(), idResolver);
    }

    @Override
    public DataRecord readCurrency(ProductRef2 keyRef) throws DatabaseException {

        DbConnection3 connection = connectionProvider.getConnection();
        
        Integer searchedKey;
    
        try {
            searchedKey = new Integer(idResolver.toId(keyRef));
        } catch (RecordException ex){
            throw new DatabaseException(ex.getMessage(), ex);
        }        

        // This fails with the given message when no currency row matches the id.
        return DbQueries.readRecordOrFail(connection, PcmCurrencyQueries.selectById(searchedKey), new IdConverterAdapter(idResolver), "Brak waluty w bazie", true);
    }

    @Override
    public DataRecord writeCurrency(DataRecord currencyDR) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();
        DataRecord result = null;

        try {
            beginTransaction(connection);
            if (flagAc != true) {
                result = DbQueries.writeRecord(connection, currencyDR, PcmCurrencyQueries.writeStatement(currencyDR),
                                     PcmCurrencyQueries.writeParams(currencyDR, idResolver), "CurrencyId", DataType.CURRENCY, getLastIdQuery(), idResolver);
            } else {
                ProductRef2 currencyId = currencyDR.getRef("CurrencyId");
                // A new currency (null CurrencyId) skips the flag check. Unlike customers, there
                // is no direct-write bypass.
                if (currencyId.isNull()) {
                    result = DbQueries.writeRecord(connection, currencyDR, PcmCurrencyQueries.writeStatement(currencyDR),
                                         PcmCurrencyQueries.writeParams(currencyDR, idResolver), "CurrencyId", DataType.CURRENCY, getLastIdQuery(), idResolver);
                } else {
                    Integer contractorIndex = new Integer(idResolver.toId(currencyId));
                    Boolean customerDefFlagA = DbQueries.checkFlag(connection, PcmCurrencyQueries.flagQuery(), contractorIndex, "Waluta");

                    result = DbQueries.writeRecord(connection, currencyDR, PcmCurrencyQueries.writeStatement(customerDefFlagA),
                                                              PcmCurrencyQueries.writeParams(currencyDR, customerDefFlagA.booleanValue(), idResolver),
                                                              "CurrencyId", DataType.CURRENCY, getLastIdQuery(), idResolver);

                }
            }

            notifyListeners(RecordUtils.toCursor(result), DataType.CURRENCY, false);
            
            commitQuietly(connection);
        } catch (ConfigException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch (DatabaseException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch ( RecordException ex) {
            rollbackQuietly(connection);
            throw new DatabaseException("[TPcmDbController:currencyWrite]" + describe() + "Błąd przy odczycie ID waluty ", ex);
        } finally {
            connection.release();
        }

        return result;
    }

    @Override
    public DataRecord removeCurrency(ProductRef2 referenceFromCartItem) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();
        DataRecord result = null;

        try {
            beginTransaction(connection);
            Integer currencyId = new Integer(idResolver.toId(referenceFromCartItem));
            result = DbQueries.executeForRef(connection, referenceFromCartItem, PcmCurrencyQueries.refStatement(currencyId));
            notifyListeners(RecordUtils.toCursor(result), DataType.CURRENCY, false);
            
            commitQuietly(connection);
        } catch (ConfigException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch (DatabaseException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch (RecordException ex) {
            rollbackQuietly(connection);
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            connection.release();
        }

        return result;
    }

    public RecordCursor listCurrencies() throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();
        
        return DbQueries.listAdapted(connection, PcmCurrencyQueries.selectAll(), new IdConverterAdapter(idResolver));
        
    }

    public DataRecord writeReceipt(DataRecord docDR) throws DatabaseException, ConfigException {
        return writeDocument(docDR, DataRequest.RECEIPT);
    }

    @Override
    public DataRecord writeBilledDocument(DataRecord docDR) throws DatabaseException, ConfigException {

        // This connection is used only for the bill. writeDocument opens, commits and releases its
        // own.
        DbConnection3 connection = connectionProvider.getConnection();

        try {
            DataRecord result;

            // A bill with items is first stored as an inactive (held) receipt, and the bill is
            // linked to its DocId. Without items only the bill is written, together with
            // CurrencyInfo.
            if (docDR.getList("DocItems").size() != 0) {
                result = writeDocument(docDR,  DataRequest.INACTIVE_RECEIPT);
                DatePeriod date = DateUtils.parse(docDR.getDate("DateTime"));
                if (docDR.has("BillInfo"))
                    BillWriter.writeBill(null, docDR.getList("BillInfo"), Integer.valueOf(idResolver.toId(result.getRef("DocId"))),
                            connection, getLastIdQuery(), cashRegisterId.toString(), operator,
                            fullTaxFlag, date, idResolver, Integer.parseInt(schemaName));
            } else {
                DatePeriod date = DateUtils.parse(docDR.getDate("DateTime"));
                if (docDR.has("BillInfo"))
                    BillWriter.writeBill(docDR.getList("CurrencyInfo"), docDR.getList("BillInfo"), null,
                                connection, getLastIdQuery(), cashRegisterId.toString(), operator, fullTaxFlag, date, idResolver, Integer.parseInt(schemaName));

                // No document exists in this branch, so the returned record carries DocId 0,
                // counter 0 and an empty number.
                DataMap tmpMap = new DataMap();
                tmpMap.put("DocId", idResolver.toRef(0));
                tmpMap.put("DocCounter", Integer.valueOf(0));
                tmpMap.put("DocNumber", "");

                result = RecordUtils.merge(docDR, tmpMap);
            }

            return result;
            
        } catch (RecordException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            connection.release();
        }
    }
    
    private DataRecord writeDocument(DataRecord docDR,
                                     DataRequest doCode ) throws DatabaseException, ConfigException {
        
        // The override at 481 goes into this local copy, so it never sticks to later calls. The
        // deleted-items write at 628 still passes the field this.forced, not this copy.
        boolean forced = this.forced;
        DbConnection3 connection = connectionProvider.getConnection();
        
        DataRecord result = docDR;
        
        Boolean isNewDoc = true;
        Boolean externalId = false;
        
        IdentifierFactories.create();
        
        Boolean wasRead;
        DataRecord savedDoc;
        try {
            beginTransaction(connection);
            
            ProductRef2 docIDRef = docDR.getRef("DocId");
            DataRequest documentTypeCode = doCode;
            // This is the default when doCode matches none of the branches below, e.g.
            // NO_ACTIVE_RECEIPT or INVOICE_FOR_CUSTUMER. They are then written as type 21 and not
            // as an invoice.
            int docTypeCode = 21;
            Boolean isFaktura = false;
            Boolean onHold = false;
            
            int docDirection = 1;
            
            if (documentTypeCode == DataRequest.RECEIPT || documentTypeCode == DataRequest.INACTIVE_RECEIPT) {
                docTypeCode = 21;
                isFaktura = false;
            } else if (documentTypeCode == DataRequest.DELETED_RECEIPT) {
                docTypeCode = 59;
                isFaktura = true;
            } else if (documentTypeCode == DataRequest.EXTERNAL_RELEASE) {
                docTypeCode = 5;
                isFaktura = false;
            } else if (documentTypeCode == DataRequest.RECEIPT_EXTERNAL_RELEASE) {
                docTypeCode = 28;
                isFaktura = false;
            } else if (documentTypeCode == DataRequest.RECEIPT_EXTERNAL_RELEASE) {
                docTypeCode = 28;
                isFaktura = false;
            } else if (documentTypeCode == DataRequest.DOMESTIC_RELEASE) {
                docTypeCode = 10;
                isFaktura = false;
            } else if (documentTypeCode == DataRequest.RECEIPT_REFUND_INVOICE) {
                docTypeCode = 37;
                isFaktura = false;
            } else if (documentTypeCode == DataRequest.PRZYJECIE_ZUZYTYCH_OPAKOWAN) {
                docTypeCode = 77;
                isFaktura = false;
            } else if (documentTypeCode == DataRequest.WYDANIE_PREZENTU) {
                docTypeCode = 55;
                isFaktura = false;
            }

            // Status 1 is the default. INACTIVE_RECEIPT is stored with status 0 and held.
            // NO_ACTIVE_RECEIPT skips numbering entirely and gets status 0 and direction 0.
            int docStatusCode = 1;
            if (documentTypeCode != DataRequest.NO_ACTIVE_RECEIPT) {
                if (documentTypeCode == DataRequest.INACTIVE_RECEIPT) {
                    docStatusCode = 0;
                    onHold = true;
                }

                // Only a document without a DocId gets a new number and counter. A record that
                // already has one keeps its number and is treated as an update (isNewDoc false).
                if (docIDRef.isNull()) {
                    boolean generateTemporaryNumber = false;

                    String nextDocumentNumber = DbQueries.readNumberPattern(connection, DocumentQueries.numberSource(documentTypeCode, generateTemporaryNumber),
                                                                        DocumentQueries.sourceTable(documentTypeCode, generateTemporaryNumber),
                                                                        DocumentQueries.docFilter(doCode),
                                                                        fullTaxFlag,
                                                                        DocumentQueries.numberOrder(doCode));

                    // brak numeru: numeracja tymczasowa dla stanowiska
                    if (nextDocumentNumber.trim().length() == 0) {
                        generateTemporaryNumber = true;

                        nextDocumentNumber = DbQueries.readTemporaryNumberPattern(connection, DocumentQueries.numberSource(documentTypeCode, generateTemporaryNumber),
                                                                     DocumentQueries.sourceTable(documentTypeCode, generateTemporaryNumber),
                                                                     DocumentQueries.docFilter(doCode, cashRegisterId.intValue()),
                                                                     fullTaxFlag,
                                                                     DocumentQueries.numberOrder(doCode),
                                                                     cashRegisterId.intValue());
                    }

                    int docCounter;
                    // With fullTaxFlag set, the counter is taken from cachedCount and no query
                    // runs. Otherwise it is read from the same source as the number, temporary or
                    // regular, and the temporary source is filtered by cashRegisterId.
                    if (fullTaxFlag)
                        docCounter = cachedCount;
                    else {
                        if (generateTemporaryNumber)
                            docCounter = DbQueries.readTemporaryCounter(connection, DocumentQueries.counterSource(documentTypeCode, generateTemporaryNumber),
                                                                 DocumentQueries.sourceTable(documentTypeCode, generateTemporaryNumber),
                                                                 DocumentQueries.docFilter(doCode, cashRegisterId.intValue()),
                                                                 DocumentQueries.counterOrder(doCode),
                                                                 cashRegisterId.intValue());
                        else
                            docCounter = DbQueries.readCounter(connection, DocumentQueries.counterSource(documentTypeCode, generateTemporaryNumber),
                                                                 DocumentQueries.sourceTable(documentTypeCode, generateTemporaryNumber),
                                                                 DocumentQueries.docFilter(doCode),
                                                                 DocumentQueries.counterOrder(doCode));
                    }

                    DatePeriod completed = DbQueries.currentTime(connection);
                    // LastUpdate replaces the database time only when timezone adjustment is on.
                    // Without it the database clock always decides the number's date.
                    if (isAdjustTimezone() && docDR.has("LastUpdate"))
                        completed = DateUtils.parse(docDR.getDate("LastUpdate"));
                    
                    DataMap docDetailsMap = new DataMap();
                    docDetailsMap.put("DocCounter", docCounter);
                    docDetailsMap.put("DocNumber", formatDocument(completed, docCounter, nextDocumentNumber, generateTemporaryNumber, 0));
                    isNewDoc = true;

                    String sysDocumentNoStr = "";
                    // SystemNumber must parse as an int. If it is missing or not numeric, the
                    // failure is only logged at FINE, no DocId is set, and the document is written
                    // under a new id.
                    try {
                        sysDocumentNoStr = docDR.getString("SystemNumber");
                        int sysDocumentNo = new Integer(sysDocumentNoStr).intValue();

                        ProductRef2 theIndex = idResolver.toRef(sysDocumentNo);
                        
                        Integer documentIndex = new Integer(idResolver.toId(theIndex));
                        // With flagAd or flagAc on, the system number is reused as DocId only when
                        // the flag check for it passes. flagAc marks the id as external even when
                        // that check fails.
                        if ((flagAd || flagAc)) {
                            if (DbQueries.checkFlag(connection, DocumentQueries.flagQuery(), documentIndex, "Dokument"))
                                docDetailsMap.put("DocId", theIndex.getValue());

                            if (flagAc) {
                                externalId = true;
                            }
                        } else
                            docDetailsMap.put("DocId", theIndex.getValue());

                    } catch (RecordException | NumberFormatException ex ) {
                        getLogger().log(Level.FINE, describe() + "Błąd konwersji numeru systemowego na int: " + sysDocumentNoStr );

                    }

                    result = RecordUtils.merge(docDR, docDetailsMap);
                } else {
                    isNewDoc = false;
                }
            } else {
                docStatusCode = 0;
                docDirection = 0;
            }


            try {
                // A record without wasRead counts as not read. This keeps receipts out of printing
                // and fiscal linking below.
                wasRead = docDR.getBoolean("wasRead");
            } catch (RecordException ex ){
                wasRead = false;
            }

            // timeStamp always holds the database time. timestampC may be replaced by LastUpdate,
            // so the two can differ in the header.
            DatePeriod timeStamp = DbQueries.currentTime(connection);
            DatePeriod timestampC = DbQueries.currentTime(connection);
            if (isAdjustTimezone() && docDR.has("LastUpdate"))
                timestampC = DateUtils.parse(docDR.getDate("LastUpdate"));

            // These document codes are always written in forced mode, whatever the forced field
            // holds.
            if (doCode == DataRequest.INVOICE_FOR_CUSTUMER || doCode == DataRequest.RECEIPT_REFUND_INVOICE
                    || doCode == DataRequest.PRZYJECIE_ZUZYTYCH_OPAKOWAN) {
                forced = true;
            }

            DataRecord docHeaderBean = DbQueries.writeDocument(connection, isFaktura, onHold, wasRead, result,
                                                   DocumentQueries.headerStatement(result), DocumentQueries.headerParams(result, cashRegisterId.toString(), (flagAc ? docDirection : 0), docTypeCode, isFaktura, docStatusCode, timestampC, timeStamp, idResolver),
                                                   DocumentQueries.itemInsertStatement(), DocumentQueries.itemUpdateStatement(),
                                                   DocumentQueries.itemParams(result,cashRegisterId.toString(), false, idResolver, isFaktura, docTypeCode), DocumentQueries.itemDetailStatement(),
                                                   DocumentQueries.itemDetailParams(result, cashRegisterId.toString(), false, idResolver), DocumentQueries.summaryStatement(result),
                                                   DocumentQueries.summaryParams(result, cashRegisterId.toString(), idResolver),
                                                   DocumentQueries.attributeStatement(), DocumentQueries.attributeParams(result), DocumentQueries.linkStatement(),
                                                   DocumentQueries.linkParams(result, idResolver),DocumentQueries.attributeStatement(),
                                                   DocumentQueries.attributeParams(result,idResolver 
                                                        ,connection), DocumentQueries.attributeStatement(),
                                                   DocumentQueries.attributeParams(docDR, externalId), DocumentQueries.attributeStatement(),
                                                   DocumentQueries.attributeParams(docDR,idResolver),
                                                   schemaName, cashRegisterId.toString(), forced, getLastIdQuery(), idResolver, connectionProvider.getContext());

            // Przydzielanie punktów lojalnościowych
            if(docTypeCode == 55 || docTypeCode == 77){
                // Loyalty points are booked only for types 55 and 77 and only when the document
                // has a customer. Any failure here is printed and swallowed, so the document write
                // goes on without the points.
                try {

                    ProductRef2 customerID = result.getRef("CustomerId");
                    if (!customerID.isNull()) {
                        Amount amount = AmountFactory.create(result.getNumber("TotalLoyaltyPoints"));

                        // Wydanie prezentu
                        if (docTypeCode == 55) {
                            // A gift issue takes points away. For example, TotalLoyaltyPoints 120
                            // is booked as -120, while type 77 books +120.
                            amount = amount.negate();
                        }

                        DataMap structMap = new DataMap();

                        DataList pointsList = new DataList(ValueType.STRUCT);
                        DataMap pMap = new DataMap();
                        pMap.put("PointsNumber", amount.getValue());
                        pointsList.add(pMap);
                        structMap.put("PointsDetails", pointsList);
                        PointsRules.addPoints(connection, customerID, docHeaderBean.getRef("DocId"), -1, structMap, idResolver, false);

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            DataMap aDataMap = new DataMap();
            ProductRef2 aBeanRef = docHeaderBean.getRef("DocId");
            Integer aDocID = idResolver.toId(aBeanRef);
            
            // zapisuj dodatkowe informacje o samochodzie klienta
            
            if (docDR.has("CarType") && docDR.getString("CarType").length() > 0) {
                int id = 10;
                CarDataWriter.writeAttribute(connection, aDocID.intValue(), id, docDR.getString("CarType"), false);
            }

            if (docDR.has("CarLicensePlate") && docDR.getString("CarLicensePlate").length() > 0) {
                int id = 11;
                CarDataWriter.writeAttribute(connection, aDocID.intValue(), id, docDR.getString("CarLicensePlate"), false);
            }

            if (docDR.has("CarDriverName") && docDR.getString("CarDriverName").length() > 0) {
                int id = 12;
                CarDataWriter.writeAttribute(connection, aDocID.intValue(), id, docDR.getString("CarDriverName"), false);
            }

            if (docDR.has("Mileage") && docDR.getString("Mileage").length() > 0) {
                int id = 9;
                CarDataWriter.writeAttribute(connection, aDocID.intValue(), id, docDR.getString("Mileage"), false);
            }

            if (docDR.has("PetrolComment") && docDR.getString("PetrolComment").length() > 0) {
                int id = 8;
                CarDataWriter.writeAttribute(connection, aDocID.intValue(), id, docDR.getString("PetrolComment"), false);
            }

            // Unlike the fields above, Description is written even when empty, and only for
            // DOMESTIC_RELEASE.
            if (doCode == DataRequest.DOMESTIC_RELEASE && docDR.has("Description")) {
                int id = 17;
                CarDataWriter.writeAttribute(connection, aDocID.intValue(), id, docDR.getString("Description"), false);
            }
            
            if(docDR.has("PostalCode") && docDR.getString("PostalCode").length() > 0){
                int id = 7;
                CarDataWriter.writeAttribute(connection, aDocID.intValue(), id, docDR.getString("PostalCode"), false);
            }
            

            if (docDR.has("KodKDR") && docDR.getString("KodKDR").length() > 0) {
                int id = 130;
                String kdrVal = docDR.getString("KodKDR");

                Amount kdrTrue = AmountFactory.DEFAULT;
                if (docDR.has("RabatKDR")) {
                    kdrTrue = AmountFactory.create(docDR.getNumber("RabatKDR"));

                }
                // The value is the code and the discount joined by a colon, the discount formatted
                // with pattern 0.00. For example, code A1 with RabatKDR 12.5 gives A1:12.50.
                // Without RabatKDR, AmountFactory.DEFAULT is used.
                String rabatStr = kdrVal + ":" + kdrTrue.format("0.00");

                CarDataWriter.writeAttribute(connection, aDocID.intValue(), id, rabatStr, false);
            }

            // SystemNumber in the returned record is set to the id of the saved header, as a
            // string.
            aDataMap.put("SystemNumber", aDocID.toString());
            savedDoc = RecordUtils.merge(docHeaderBean, aDataMap);
            if (doCode == DataRequest.RECEIPT || doCode == DataRequest.INACTIVE_RECEIPT) {
                
                int userCode = 0;
                DatePeriod date = DateUtils.now();

                Integer flagId = 0;

                try {
                    ProductRef2 operatorRef = savedDoc.getRef("SessionId");
                    if (!operatorRef.isNull()) {
                        date = DateUtils.parse(savedDoc.getDate("zmTime"));
                        userCode = 1;

                        flagId = idResolver.toId(operatorRef);
                    }
                } catch (RecordException ex ) {
                }
                

                String docNo = savedDoc.getString("DocNumber");
                ProductRef2 docNumberRef = savedDoc.getRef("DocId");
                Integer docInd = idResolver.toId(docNumberRef);
                try {
                    if(monitoringEnabled) {
                        if(userCode != 0) {
                            // A record with a SessionId is logged under that session's id and its
                            // zmTime date. A record without one is logged under defaultId, and
                            // only when defaultId was set (not NO_ID). Code 401 marks a new
                            // document and 404 an existing one.
                            DbQueries.writeChangeLog(connection, ChangeLogSql.entry((userCode != 0) ? flagId : defaultId, isNewDoc ? ChangeLogSql.code401 : ChangeLogSql.code404, DocumentTypeCodes.pcmtabDok.ordinal(), String.format("%s''%s''/%s/", "21(PAR_DF)/", docNo, date.format("yyyyMMdd")), false, docInd.toString()), date);
                        } else if(defaultId.compareTo(NO_ID) != 0) {
                            DbQueries.writeChangeLogEntry(connection, ChangeLogSql.entry((userCode != 0) ? flagId : defaultId, isNewDoc ? ChangeLogSql.code401 : ChangeLogSql.code404, DocumentTypeCodes.pcmtabDok.ordinal(), String.format("%s''%s''/%s/", "21(PAR_DF)/", docNo, date.format("yyyyMMdd")), true, docInd.toString()));
                        }
                    }
                } catch(Throwable ex) {
                    getLogger().log(Level.INFO, "[TPcmDbController:writeDocument]" + describe() + " Błąd zapisu do monitoringu", ex);
                } 
            }

            // This overwrites isNewDoc with the result of checkDocument. The autoRefund check
            // after the commit therefore sees this value, not the one set during numbering.
            if (result.getList("DeletedDocItems").size() > 0) {
                ProductRef2 beanRef3 = savedDoc.getRef("DocId");
                Integer baseId3 = Integer.valueOf(idResolver.toId(beanRef3));
                isNewDoc = !DbQueries.checkDocument(connection, baseId3);
                DatePeriod timestampB = DbQueries.currentTime(connection);
                DatePeriod timestampA = DbQueries.currentTime(connection);
                if (isAdjustTimezone() && docDR.has("LastUpdate"))
                    timestampA = DateUtils.parse(docDR.getDate("LastUpdate"));

                DbQueries.writeDeletedItems(connection, isNewDoc, savedDoc, DocumentQueries.headerStatement(isNewDoc),
                              DocumentQueries.headerParams(savedDoc, cashRegisterId.toString(), (flagAc ? docDirection : 0), isNewDoc, timestampA,
                                                          timestampB, idResolver), DocumentQueries.itemInsertStatement(),
                              DocumentQueries.itemParams(savedDoc, cashRegisterId.toString(), true, idResolver, true, docTypeCode), DocumentQueries.itemDetailStatement(),
                              DocumentQueries.itemDetailParams(savedDoc, cashRegisterId.toString(), true, idResolver),
                              schemaName, cashRegisterId.toString(), this.forced, getLastIdQuery(), idResolver, connectionProvider.getContext());
            }

            // Everything below the commit uses a fresh connection and a transaction of its own.
            // Refund, print queue and fiscal link failures cannot roll back the document written
            // above.
            commitQuietly(connection);
        } catch (ConfigException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch (DatabaseException ex) {
            rollbackQuietly(connection);
            throw ex;
        } catch (RecordException ex) {
            rollbackQuietly(connection);
            throw new DatabaseException("[TPcmDbController:documentWrite]" + describe() + " Bład podczas odczytu danych", ex);
        } finally {
            connection.release();
        }

        // A follow-up document is created only for new documents carrying CustomerCode, in a
        // separate transaction. putPending runs only after its commit succeeded.
        if (autoRefund && isNewDoc) {
            if (docDR.has("CustomerCode")) {

                connection = connectionProvider.getConnection();
                
                try {
                    int docNo3 = idResolver.toId(savedDoc.getRef("DocId"));

                    beginTransaction(connection);
                    int positionNo = createDocument(connection, docDR, doCode, docNo3);
                    commitQuietly(connection);

                    putPending(docNo3, positionNo);
                } catch(RecordException ex) {
                    ex.printStackTrace();
                    rollbackQuietly(connection);
                } catch (DbException ex) {
                    ex.printStackTrace();
                } finally {
                    connection.release();
                }
            }
        }

        // jezeli wydruk dozwolony i skasowany albo wystawiony
        if (printEnabled & (doCode == DataRequest.DELETED_RECEIPT | doCode == DataRequest.RECEIPT & wasRead)) {
            connection = connectionProvider.getConnection();

            try {
                beginTransaction(connection);
                
                DbQueries.queuePrint(connection, savedDoc.getRef("DocId"), schemaName, PositionFlag.ONE_POSITION, null, idResolver);
                
                commitQuietly(connection);
            } catch (DatabaseException ex) {
                rollbackQuietly(connection);
            } catch (RecordException ex) {
                rollbackQuietly(connection);
            } finally {
                connection.release();
            }
        }

        // jezeli autozatwierdzenie dozwolone i skasowany albo wystawiony
        if (autoCommit2 & (doCode == DataRequest.DELETED_RECEIPT | doCode == DataRequest.RECEIPT & wasRead)) {
            try {
                ProductRef2 wProduct = savedDoc.getRef("DocId");
                ProductRef2 user = savedDoc.getRef("OperatorId");

                linkFiscalPrint(wProduct, user, false, true);
                
            } catch (RecordException ex ) {
            }
        }

        // The header record from the write is returned, not the merged input. It includes the new
        // DocId and SystemNumber.
        return savedDoc;
    }

}
