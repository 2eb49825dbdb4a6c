package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;

import pl.com.galnolix.pcpos7.application.main.PrivilegeController;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.CacheMode;
import unnamed.CashierLoginException;
import unnamed.ConfigException;
import unnamed.ConfigException3;
import unnamed.ConnectionListener;
import unnamed.CurrencyFactory;
import unnamed.CurrencyInfo;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataRequest;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.DbType;
import unnamed.IdentifierFactory;
import unnamed.LoginAction;
import unnamed.LoginErrorCode;
import unnamed.LoginHandler;
import unnamed.LoginResult;
import unnamed.ProductLookupException;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;


class PcmDbController implements DbController
{
    private DbLocation dbMode=DbLocation.REMOTE_DB;
    private Integer defaultId= NO_ID;
    private ProductRef2 operator=null;
    private String schemaName="";
    private CacheMode scope=CacheMode.ALL;
    private Boolean printEnabled=true;
    private boolean autoRefund = false;
    final int maxRetries=12;
    private Boolean autoCommit=true;
    private Boolean includeHidden=false;
    private Boolean autoCommit2=true;
    private FilterMode filterMode = FilterMode.ALL;
    private boolean activeOnly=true;
    private Integer cashRegisterId=0;
    private ConnectionProvider connectionHolder = null;


    private final String dateTimeFormat = "yyyyMMddHHmmss";
    int counter=0;
    int step=1;

    IdentifierFactory idResolver=null;

    String description;


    private DbType dbVendor =DbType.SYBASE;
    SchedulePriceBuffer resultCache;

    private ArrayList<ConnectionListener> listeners=new ArrayList<ConnectionListener>();

    /**
     * Writes the invoice document, then in one transaction retypes and marks it, links it to its
     * receipts, and stores payment terms, payment form and attribute values. Returns InvoiceId and
     * InvoiceNumber.
     */
    @Override
    public DataRecord printInvoice(DataRecord invoice) throws DatabaseException
    {
        DataMap map = new DataMap();
        DbConnection3 conn= connectionHolder.openConnection();
        DataRecord doc = null;
        try {
            // The document is written before the transaction starts. A ConfigException here is
            // only printed; doc stays null and the method returns an empty map without further
            // updates.
            doc = this.writeDocument(invoice, DataRequest.INVOICE_FOR_CUSTUMER);
        } catch (ConfigException e) {
            e.printStackTrace();
        }
        if (doc != null) {
            try {
                this.beginTransaction(conn);

                ProductRef2 docId = doc.getRef("DocId");

                Integer invoiceId = idResolver.toInt(docId);

                ArrayList paramslastId = DbConnectionFactory.newParams();
                DatePeriod doi = DateUtils.toDate(invoice.getDateValue("DateOfIssue"));
                // Only year, month and day of DateOfIssue are kept, so the yyyyMMdd part of the
                // back-reference carries no time.
                DatePeriod pooi = DateUtils.dateOf(doi.getYear(), doi.getMonth(), doi.getDay());
                {
                    // Parameter 1 is the new TypDok value and parameter 2 the DokId, in
                    // placeholder order.
                    paramslastId.add(DbConnectionFactory.param(1, 36));
                    paramslastId.add(DbConnectionFactory.param(2, invoiceId));
                }
                DbConnectionFactory.execute(
                        conn,
                        "UPDATE dok SET TypDok= ? WHERE DokId = ? ",
                        paramslastId
                        , "", false);

                ArrayList paramssetPurpose = DbConnectionFactory.newParams();
                {
                    paramssetPurpose.add(DbConnectionFactory.param(1, invoiceId));
                }

                DbConnectionFactory.execute(
                        conn,
                        ShiftParams.markInvoiceSql(),
                        paramssetPurpose
                        , "", false);

                // There are two linking paths: a BaseReceipt list or a single ReceiptId. When both
                // are present, only BaseReceipt is used.
                if (invoice.has("BaseReceipt")) {
                    RecordList receiptList = invoice.getList("BaseReceipt");
                    String relatedDocuments = "";
                    boolean isFirst = true;
                    // This loop joins the DocNumber of every base receipt with commas, adding a
                    // comma before every element except the first. Receipts numbered A1 and A2
                    // give "A1,A2"; an empty list gives "".
                    for (int i = 0; i < receiptList.size(); i++) {
                        DataRecord baseReceipt = (DataRecord) (receiptList.get(i));
                        ProductRef2 receiptId = baseReceipt.getRef("ReceiptId");

                        Integer receiptIdKey = idResolver.toInt(receiptId);
                        DataRecord document = ReceiptDocuments.readDocument(receiptId, idResolver, conn, false);
                        if (isFirst) {
                            isFirst = false;
                        } else {
                            relatedDocuments = relatedDocuments + ",";
                        }

                        relatedDocuments = relatedDocuments + document.getString("DocNumber");
                        // The back-reference has the form "invoiceId;yyyyMMdd;invoice number".
                        // Semicolons in the number become commas so the value still splits into
                        // exactly three fields. For example, invoice 57 numbered "FV;12" gives
                        // "57;<yyyyMMdd>;FV,12".
                        String createdCarData2 = "" + invoiceId + ";" + pooi.format("yyyyMMdd") + ";" + doc.getString("DocNumber").replace(";", ",");
                        // Every base receipt gets the same string under attribute 22, so each one
                        // points back to this invoice.
                        CarDataWriter.writeAttribute(conn, receiptIdKey.intValue(), 22, createdCarData2, false);
                    }

                    // Here parameter 3 is the joined number string, typed STRING. The
                    // single-receipt path below passes the receipt id as INTEGER, so each SQL text
                    // must expect its own type in that position.
                    ArrayList<SqlParam> paramsReceiptId = new ArrayList<SqlParam>();
                    {
                        SqlParam param;
                        param = new SqlParam(SqlType.INTEGER, invoiceId, 1);
                        paramsReceiptId.add(param);
                        param = new SqlParam(SqlType.INTEGER, Integer.valueOf(29), 2);
                        paramsReceiptId.add(param);
                        param = new SqlParam(SqlType.STRING, relatedDocuments, 3);
                        paramsReceiptId.add(param);

                    }

                    DbQueries.executeLinked(conn, invoice, ShiftParams.linkReceiptNumbersSql(),
                            paramsReceiptId,
                            "ReceiptId",
                            null,
                            getLastIdQuery(),
                            idResolver
                    );
                } else {
                  
                  // The single-receipt path writes the same back-reference as the loop above, but
                  // only to the one receipt.
                  if (invoice.has("ReceiptId")) {
                    ProductRef2 pr = invoice.getRef("ReceiptId");
                    Integer relatedId = idResolver.toInt(pr);
                    ArrayList<SqlParam> paramsReceiptId = new ArrayList<SqlParam>();
                    {
                        SqlParam param;
                        param = new SqlParam(SqlType.INTEGER, invoiceId, 1);
                        paramsReceiptId.add(param);
                        param = new SqlParam(SqlType.INTEGER, Integer.valueOf(29), 2);
                        paramsReceiptId.add(param);
                        param = new SqlParam(SqlType.INTEGER, relatedId, 3);
                        paramsReceiptId.add(param);

                    }

                    DbQueries.executeLinked(conn, invoice, ShiftParams.linkReceiptSql(),
                            paramsReceiptId,
                            "ReceiptId",
                            null,
                            getLastIdQuery(),
                            idResolver
                    );
                    String createdCarData2 = "" + invoiceId + ";" + pooi.format("yyyyMMdd") + ";" + doc.getString("DocNumber").replace(";", ",");
                    CarDataWriter.writeAttribute(conn, relatedId.intValue(), 22, createdCarData2, false);
                    }
                }
                // TerminPlat receives the day count from daysAfter between PaymentToDate and
                // DateOfIssue, not a date. The same statement resets Kwota6 and Zaplacono to 0. A
                // present but null PaymentToDate writes nothing.
                if (invoice.has("PaymentToDate")) {
                    if (invoice.getDateValue("PaymentToDate") != null) {
                        String query = "UPDATE  Dok SET  TerminPlat = ? , Kwota6= 0 , Zaplacono = 0 WHERE  dokId= ?";

                        ArrayList params = DbConnectionFactory.newParams();
                        {
                          DatePeriod issueDate = DateUtils.toDate(invoice.getDateValue("DateOfIssue"));
                          params.add(DbConnectionFactory.param(1, DateUtils.toDate(invoice.getDateValue("PaymentToDate")).daysAfter(issueDate)));
                          params.add(DbConnectionFactory.param(2, invoiceId));
                        }
  
                        DbConnectionFactory.execute(
                                conn,
                                query,
                                params
                                , "", false);
                    }
                }
                if (invoice.has("PaymentFormType")) {
                    if (invoice.getInteger("PaymentFormType") != null) {
                        String query = "UPDATE  Dok SET formaPlat = ?  WHERE  dokId= ?";

                        ArrayList params = DbConnectionFactory.newParams();
                        {
                            // payment form type mapped to the database's payment form code
                            switch (invoice.getInteger("PaymentFormType"))
                            {
                                // Input codes 1 and 2 both store 3, and codes 4 and 6 both store
                                // 4. Any code outside 0..6 stores 0, the same as code 0.
                                case 0:
                                {
                                    params.add(DbConnectionFactory.param(1, 0));
                                    break;
                                }
                                case 1:
                                {
                                    params.add(DbConnectionFactory.param(1, 3));
                                    break;
                                }
                                case 2:
                                {
                                    params.add(DbConnectionFactory.param(1, 3));
                                    break;
                                }
                                case 3:
                                {
                                    params.add(DbConnectionFactory.param(1, 2));
                                    break;
                                }

                                case 4:
                                {
                                    params.add(DbConnectionFactory.param(1, 4));
                                    break;
                                }

                                case 5:
                                {
                                    params.add(DbConnectionFactory.param(1, 1));
                                    break;
                                }
                                case 6:
                                {
                                    params.add(DbConnectionFactory.param(1, 4));
                                    break;
                                }

                                default:
                                {
                                    params.add(DbConnectionFactory.param(1, 0));
                                    break;
                                }
                            }
                          
                            // Exactly one case above fills position 1, so the invoice id always
                            // lands in position 2.
                            params.add(DbConnectionFactory.param(2, invoiceId));
                        }

                        DbConnectionFactory.execute(
                                conn,
                                query,
                                params
                                , "", false);
                    }
                }
                // Each AdditionalInfo field is written only when it is present and non-empty; an
                // empty string writes nothing.
                if (invoice.has("AdditionalInfo")) {
                    DataRecord aiData = invoice.getRecord("AdditionalInfo");
                    if (aiData.has("CarType")) {
                        if (aiData.getString("CarType").length() > 0) {
                            CarDataWriter.writeAttribute(conn, invoiceId.intValue(), 10, aiData.getString("CarType"), false);
                        }
                    }
                    if (aiData.has("RegistrationNumber")) {
                        if (aiData.getString("RegistrationNumber").length() > 0) {
                            CarDataWriter.writeAttribute(conn, invoiceId.intValue(), 11, aiData.getString("RegistrationNumber"), false);
                        }
                    }
                    if (aiData.has("Name")) {
                        if (aiData.getString("Name").length() > 0) {
                            CarDataWriter.writeAttribute(conn, invoiceId.intValue(), 12, aiData.getString("Name"), false);
                        }
                    }
                    if (aiData.has("MeterInfo")) {
                        if (aiData.getString("MeterInfo").length() > 0) {
                            CarDataWriter.writeAttribute(conn, invoiceId.intValue(), 9, aiData.getString("MeterInfo"), false);
                        }
                    }
                    if (aiData.has("Comment")) {
                        if (aiData.getString("Comment").length() > 0) {
                            CarDataWriter.writeAttribute(conn, invoiceId.intValue(), 8, aiData.getString("Comment"), false);
                        }
                    }

                }
                if (invoice.has("Comment")) {
                    String comment=invoice.getString("Comment");
                    // The top-level Comment is cut to its first 200 characters. Unlike the
                    // AdditionalInfo fields, it is written even when empty.
                    if (comment.length() > 200) {
                        comment = comment.substring(0, 200);
                    }
                    CarDataWriter.writeAttribute(conn, invoiceId.intValue(), 72, comment, false);
                }
                // The results are put last, so an exception from any step above leaves the map
                // empty.
                map.put("InvoiceId", idResolver.toRef(invoiceId.intValue()));
                map.put("InvoiceNumber", doc.getString("DocNumber"));
                commitQuietly(conn);
            } catch (DatabaseException e) {
                rollbackQuietly(conn);
                throw e;
            } catch (ConfigException e) {
                rollbackQuietly(conn);
            } catch (RecordException e) {
                rollbackQuietly(conn);
                throw new DatabaseException("[TPcmDbController:printerWrite]" + describe() + "B\u0142\u0105d przy odczycie ID kasy ", e);
            } catch (DbException e) {
                rollbackQuietly(conn);
                throw new DatabaseException("[TPcmDbController:printerWrite]" + describe() + "B\u0142\u0105d przy odczycie ID kasy ", e);
            } catch (ConfigException3 e) {
                rollbackQuietly(conn);
                throw new DatabaseException("[TPcmDbController:printerWrite]" + describe() + "B\u0142\u0105d przy konwersji daty dokumentu ", e);
            } finally {
                // Once doc is non-null, the connection is closed on every path.
                conn.close();
            }
        }
        return map;
    }

    @Override
    public DataRecord getShiftDocument(boolean forCurrShift) throws DatabaseException
    {
        DbConnection3 conn= connectionHolder.openConnection();
        DataRecord doc = ShiftDocQueries.read(conn);
        return doc;
    }

    @Override
    public void storeDocument(DataRecord doc)
            throws DatabaseException {
        DbConnection3 conn = connectionHolder.openConnection();
        ShiftDocQueries.write(doc, getLastIdQuery(), conn);
    }

    /**
     * The connection is closed in finally whether or not the read throws.
     */
    Timestamp getLastProductChangeTime() throws DatabaseException {
        DbConnection3 conn = connectionHolder.openConnection();
        String sql = "Select max(Zmiana) From Towar";
        try {
            return DbQueries.readTimestamp(conn, sql);
        } finally {
            conn.close();
        }
    }

    Timestamp getLastContractorChangeTime() throws DatabaseException {
        DbConnection3 conn = connectionHolder.openConnection();
        String sql = "Select max(Zmiana) From Kontrahent";
        try {
            return DbQueries.readTimestamp(conn, sql);
        } finally {
            conn.close();
        }
    }

    /**
     * Unlike the other callers of openConnection, this throws DatabaseException instead of passing
     * on a null connection.
     */
    DbConnection3 getConnection() throws DatabaseException {
        DbConnection3 conn = connectionHolder.openConnection();
        if (conn == null) {
            throw new DatabaseException("[ISqlDbResource:getResource()] nie podlaczone");
        }
        return conn;
    }


    CacheHandler createCacheHandler() {
        return new CacheHandlerImpl(connectionHolder);
    }


    @Override
    public RecordList getOperators() throws DatabaseException {
        RecordList results = null;
        DbConnection3 conn = connectionHolder.openConnection();
        results = ShiftHelper.readShifts(schemaName, conn, idResolver, true);
        return results;
    }

    /**
     * Acts on the LoginHandler decision: abort, create a new shift or continue the existing one.
     * Any other action returns null. Checked failures are rethrown as CashierLoginException with
     * ONLINE_OPERATOR_CANOT_LOGIN.
     */
    @Override
    public DataRecord loginOperator(ProductRef2 operatorId, LoginHandler handler, DataRecord paramRecord,boolean allowOpenShift ) throws CashierLoginException {
        DataRecord rec = null;
        DbConnection3 conn = null;
        BigDecimal currencyVal=BigDecimal.ZERO;
        try {
            conn = connectionHolder.openConnection();

            DataRecord staff = readPrepaidUser(operatorId);
            boolean isSupervisor=false;
            boolean hasShiftDoc=false;
            String priv = staff.getString("RoleKey");

            // isSupervisor is set for the cashier key as well as the supervisor key. Only these
            // two roles can open a shift with an opening cash document.
            if (priv.equalsIgnoreCase(PrivilegeController.cashierPrivilege.getKey()) ||
                    priv.equalsIgnoreCase(PrivilegeController.supervisorPrivilege.getKey())){
                    isSupervisor=true;
            }
            RecordList shifts =  ShiftHelper.readShifts(schemaName, conn, idResolver,false);
            boolean shiftPresent = ShiftHelper.containsOperator(shifts, operatorId);

            // Carried-over cash is searched for only when the operator has no shift in the list. A
            // DokId of 0 means no document, and currencyVal stays zero.
            if (!shiftPresent) {
                if(ShiftHelper.hasCashDocuments(conn))
                {
                    DataRecord shiftDoc=ShiftHelper.readCashDocument(conn,idResolver,operatorId);
                    if(shiftDoc.getInteger("DokId").intValue() !=0)
                    {
                        hasShiftDoc=true;
                        currencyVal=shiftDoc.getDecimal("CashValue");
                    }
                }
            }

            LoginResult result= handler.resolve(operatorId, getRoleType(priv), shifts);
            LoginAction action=result.getAction();


            if (action == LoginAction.AbortLogin) {
                throw new CashierLoginException(LoginErrorCode.LOGIN_IMPOSSIBLE, result.getMessage());
            }
            if (action == LoginAction.CreateNewShift) {

                startSession(operatorId);
                // The opening cash document is written only when allowOpenShift is also true.
                // Otherwise a shift record with a fresh id and IsOpen true is built in memory
                // only.
                if((isSupervisor)&&(allowOpenShift))
                {
                    DataMap mapC = new DataMap();
                    mapC.put("DocId", idResolver.newRef());
                    mapC.put("OperatorId", operatorId.getId());
                    Integer c=new Integer(0);
                    mapC.put("DocCounter", c);
                    mapC.put("OperatorNumber", staff.getInteger("CashierNumber"));
                    mapC.put("OperatorFamilyName",  staff.getString("Identifier"));
                    mapC.put("Date", DateUtils.now().toTimestamp());
                    mapC.put("DocFormattedNumber", new String(""));
                    mapC.put("Description", new String("OTWARCIE ZMIANY"));
                    mapC.put("TransferDirection", new String("in"));
                    mapC.put("TransferValue", new BigDecimal(0));
                    mapC.put("CurrencyId", paramRecord.getRef("CurrencyId"));
                    CurrencyInfo cInfo = CurrencyFactory.wrap(DbQueries.readSingle(conn,
                            PcmCurrencyQueries.selectCurrencyById(Integer.valueOf(idResolver.toInt(paramRecord.getRef("CurrencyId")))),
                            new CurrencyRowMapper(idResolver), "Brak waluty w bazie", false));
                    // An opening deposit in any currency other than the default aborts the login.
                    if(!cInfo.isDefault())
                    {
                        throw new CashierLoginException(null, "wp\u0142ata tylko w walucie domy\u015blnej");
                    }
                    mapC.put("CurrencyRate",cInfo.getRate().toBigDecimal());
                    mapC.put("CurrencyCode", cInfo.getCode());
                    mapC.put("IsDefaultCurrency", Boolean.valueOf(cInfo.isDefault()));
                    // A found cash document's value overrides the CurrencyValue from paramRecord.
                    // Either way, TransferValue equals CurrencyValue, replacing the 0 put above.
                    if (hasShiftDoc) {
                        mapC.put("CurrencyValue", currencyVal);
                        mapC.put("TransferValue", currencyVal);
                    } else {
                        mapC.put("CurrencyValue", paramRecord.getDecimal("CurrencyValue"));
                        mapC.put("TransferValue", paramRecord.getDecimal("CurrencyValue"));
                    }
                    rec=openShift(mapC);
                }
                else
                {
                    DataMap map = new DataMap();
                    map.put("ShiftId", idResolver.newRef());
                    map.put("OperatorId", operatorId);
                    map.put("OpenTime", DateUtils.now().toTimestamp());
                    map.put("OperatorName", "");
                    map.put("IsOpen", new Boolean(true));
                    rec=map;
                }
            }
            if (action == LoginAction.ContinueExistingShift) {
                startSession(operatorId);

                ProductRef2 shiftId = DbQueries.readRef(conn, QueryParams.openShiftQuery(), QueryParams.openShiftParams(Integer.valueOf(idResolver.toInt(operatorId)), 1), Boolean.valueOf(false), idResolver);

                Integer currentId= new Integer(idResolver.toInt(shiftId));
                ShiftRecord shiftRecord = DbQueries.readShiftRecord(conn, currentId);

                int state=shiftRecord.state;
                // In state 70 the shift must belong to this register. posNumber is compared with
                // schemaName parsed as a decimal integer, so schemaName must hold a number here.
                if (state == 70)
                {
                    int opkas=shiftRecord.posNumber;
                    if (opkas != new Integer(schemaName).intValue())
                    {
                        throw new CashierLoginException(LoginErrorCode.OPERATOR_ALREADY_LOG_IN, shiftRecord.posName);
                    }
                    // The open time combines the stored date with the stored time-of-day value.
                    DatePeriod openTime = applyTimeOfDay(shiftRecord.openDate, Integer.valueOf(shiftRecord.openTime));
                    DataMap mapShift=new DataMap();
                    mapShift.put("IsOpen", new Boolean(true));
                    mapShift.put("OpenTime", openTime.toTimestamp());
                    mapShift.put("OperatorId", operatorId.getId());
                    mapShift.put("OperatorName", new String(shiftRecord.operatorName));
                    mapShift.put("ShiftId", idResolver.toRef(currentId.intValue()));
                    rec=mapShift;
                } else
                {
                    rec=prepareOpenShift(operatorId,conn,currentId,shiftRecord,staff.getInteger("CashierNumber").intValue());
                }

            }
        } catch (ConfigException pe) {
            throw new CashierLoginException(LoginErrorCode.ONLINE_OPERATOR_CANOT_LOGIN, pe.getMessage());
        } catch (DatabaseException e) {
            throw new CashierLoginException(LoginErrorCode.ONLINE_OPERATOR_CANOT_LOGIN, e.getMessage(), e);
        } catch (RecordException pe) {
            throw new CashierLoginException(LoginErrorCode.ONLINE_OPERATOR_CANOT_LOGIN, pe.getMessage());
        } catch (ProductLookupException pe) {
            throw new CashierLoginException(LoginErrorCode.ONLINE_OPERATOR_CANOT_LOGIN, pe.getMessage());
        } finally {
            if (conn != null) {
                conn.close();
            }
        }

        return rec;
    }
    /**
     * Writes an OUT cash transfer for the closing amount in the given currency, using the operator
     * field rather than a parameter.
     */
    private void cashOut(DbConnection3 conn, Amount currVal, CurrencyInfo cInfo) throws DatabaseException
    {
        try
        {

            DataMap mapC = new DataMap();
            mapC.put("DocId", idResolver.newRef());
            mapC.put("TransferDirection", new String("OUT"));
            mapC.put("OperatorId", operator.getId());
            mapC.put("Date", DateUtils.now().toTimestamp());
            mapC.put("Description", new String("WYP\u0141ATA NA KONIEC ZMIANY"));
            mapC.put("TransferValue",currVal.toBigDecimal());
            mapC.put("CurrencyValue",currVal.toBigDecimal());
            mapC.put("CurrencyId", cInfo.getId());

            mapC.put("CurrencyRate",cInfo.getRate().toBigDecimal());
            mapC.put("CurrencyCode", cInfo.getCode());
            mapC.put("IsDefaultCurrency", new Boolean(cInfo.isDefault()));
            mapC.put("OperatorFamilyName", "");

            writeCashTransfer(conn,mapC, false,false);
            try
            {
                // This one-second pause follows the write. An interrupt ends the pause early and
                // the interrupt flag is left cleared.
                Thread.sleep(1000L);
            }
            catch (InterruptedException e) {}
        } catch (ConfigException pe) {

            throw new DatabaseException("[TPcmDbController:cashOut]"+describe()+" B\u0142\u0105d podczas zapisu wyplaty z kasy", pe);

        }

    }

    @Override
    public RecordCursor getReport(DatePeriod from, DatePeriod to,
                                  String descriptionPattern, String numberPattern, ProductRef2 operator,ProductRef2 shiftId)
            throws DatabaseException
    {
        DbConnection3 connection = connectionHolder.openConnection();
        Integer opId=null;
        try {
            // If the operator id cannot be converted, the error is only printed. The report then
            // runs with a null operator filter.
            if(operator!=null)
            {
                opId=new Integer(idResolver.toInt(operator));
            }

        }
        catch (RecordException rex)
        {
            rex.printStackTrace();
        }

        return ReceiptDocuments.findDocuments(21,from,to,descriptionPattern,numberPattern,opId,connection, true);
    }

    @Override
    public RecordCursor getSummaryReport(DatePeriod from, DatePeriod to,
                                         String descriptionPattern, String numberPattern, ProductRef2 operator)
            throws DatabaseException
    {
        DbConnection3 connection = connectionHolder.openConnection();
        return ReceiptDocuments.findDocumentsOfType(ShiftParams.SUMMARY_DOC_TYPE,from,to,connection, true);
    }

    @Override
    public DataRecord getReceipt(ProductRef2 receiptId, boolean editable)
            throws DatabaseException
    {
        DbConnection3 connection = connectionHolder.openConnection();
        return ReceiptDocuments.readDocument(receiptId, idResolver, connection, true);
    }

    @Override
    public DataRecord getDocumentById(int actualShiftId, int finDocId)
            throws DatabaseException
    {
        DbConnection3 connection = connectionHolder.openConnection();
        return ReceiptDocuments.readDocument(this.idResolver.toRef(finDocId), this.idResolver, connection, true);
    }

    /**
     * Without finalReport, the open shift is settled with status 2. With finalReport, a positive
     * CurrencyValue is paid out first; then the shift is settled with status 0, a change-log row
     * is written and the shift is closed, all in one transaction. With no open shift, a fresh id
     * is returned with status 2 or 3 and nothing is written.
     */
    @Override
    public DataRecord logoutOperator(ProductRef2 operatorId, boolean finalReport, DataRecord params)
            throws DatabaseException
    {
        DataMap map = new DataMap();

        int status=2;
        DbConnection3 conn = this.connectionHolder.openConnection();
        try {
            if (!finalReport) {
                ProductRef2 sessionId = findOpenShift(operatorId);
                if (sessionId == null) {
                    map.put("ShiftId", idResolver.newRef());
                    map.put("ShiftStatus", Integer.valueOf(2));
                } else {
                    map.put("ShiftId", sessionId);
                    beginTransaction(conn);

                    settleShift(conn, status, operatorId, Boolean.valueOf(true), null);
                    map.put("ShiftStatus", Integer.valueOf(status));
                    commitQuietly(conn);
                }
            } else
            {
                int status1=0;
                ProductRef2 sessionId = findOpenShift(operatorId);
                if (sessionId == null) {
                    map.put("ShiftId", idResolver.newRef());
                    map.put("ShiftStatus", Integer.valueOf(3));
                } else {
                    map.put("ShiftId", sessionId);
                    beginTransaction(conn);
                    
                    Amount amount = AmountFactory.of(params.getDecimal("CurrencyValue"));
                    CurrencyInfo cInfo = CurrencyFactory.wrap(readCurrency(params.getRef("CurrencyId")));
                    // A zero or negative amount writes no payout document.
                    if (amount.compareTo(AmountFactory.ZERO) > 0)
                    {
                        cashOut(conn, amount, cInfo);
                    }
                    try
                    {
                        Thread.sleep(500L);
                    }
                    catch (InterruptedException e) {}
                    settleShift(conn, status1, operatorId, Boolean.valueOf(true), null);
                    try
                    {
                        // A failure of the change-log insert is only printed, so it does not roll
                        // back the logout.
                        DbQueries.execute(conn, ChangeLogSql.insert(defaultId, ChangeLogSql.code2, Integer.valueOf(DocumentTypeCodes.pcmtabBrak.ordinal()), "", true));
                    }
                    catch (Exception re)
                    {
                        re.printStackTrace();
                    }
                    DbQueries.closeShift(conn, sessionId, this.schemaName, this.idResolver, false);

                    map.put("ShiftStatus", Integer.valueOf(3));
                    commitQuietly(conn);
                }
            }
        }
        catch (ConfigException pe)
        {
            rollbackQuietly(conn);
            throw new DatabaseException("[operatorLogout]" + pe.getMessage(), pe);
        }
        catch (DatabaseException pe)
        {
            rollbackQuietly(conn);
            throw pe;
        }
        catch (ProductLookupException pe)
        {
            rollbackQuietly(conn);
            throw new DatabaseException("[operatorLogout]" + pe.getMessage(), pe);
        }
        catch (CashierLoginException pe)
        {
            rollbackQuietly(conn);
            throw new DatabaseException("[operatorLogout]" + pe.getMessage(), pe);
        }
        catch (RecordException pe)
        {
            rollbackQuietly(conn);
            throw new DatabaseException("[operatorLogout]" + pe.getMessage(), pe);
        }
        finally
        {
            // The print state is reset to 1 on every path, failures included.
            this.setPrintState(1);
            conn.close();
        }
        return map;
    }

    /**
     * Maps role keys to codes: cashier 0, supervisor 2, manager 3, service 4. An unknown key also
     * yields 0 and so cannot be told apart from cashier.
     */
    static int getRoleType(String priv)
    {
        int result = 0;
        if (priv.equalsIgnoreCase(PrivilegeController.cashierPrivilege.getKey())) {
            result = 0;
        } else if (priv.equalsIgnoreCase(PrivilegeController.supervisorPrivilege.getKey())) {
            result = 2;
        } else if (priv.equalsIgnoreCase(PrivilegeController.managerPrivilege.getKey())) {
            result = 3;
        } else if (priv.equalsIgnoreCase(PrivilegeController.servicePrivilege.getKey())) {
            result = 4;
        }
        return result;
    }

    @Override
    public DataRecord getDocumentDefinition(DataRequest type) throws DatabaseException
    {
        return DocumentDefinitions.read(type, connectionHolder.openConnection(), true);
    }

    @Override
    public void setDocumentDefinition(DataRequest type, boolean enabled, String[] values) throws DatabaseException
    {
        DbConnection3 conn = connectionHolder.openConnection();
        DocumentDefinitions.write(type, values, getLastIdQuery(), conn, true);
    }

    @Override
    public DataRecord writeRefundReceipt(DataRecord receipt) throws DatabaseException
    {
        DbConnection3 conn = connectionHolder.openConnection();
        // The next number is read before the refund is written, and the refund receives it.
        DataRecord numbering = readNextDocumentNumber(conn, DataRequest.RECEIPT_REFUND, 0);
        try {
            DataRecord refund = RefundReceiptWriter.write(receipt, getPosNumber(), numbering.getString("NrDok"), cashRegisterId,
                    numbering.getInteger("Kolejny"), conn, idResolver, connectionHolder.getConfig(), getLastIdQuery(), true, schemaName);
            if (autoRefund) {
                // the linked document is written in a transaction of its own; its failure does not undo the refund
                DbConnection3 linkConn = connectionHolder.openConnection();
                try {
                    int refundId = idResolver.toInt(refund.getRef("DocId"));
                    beginTransaction(linkConn);
                    int linkedId = writeLinkedDocument(linkConn, receipt, DataRequest.RECEIPT_REFUND, refundId);
                    commitQuietly(linkConn);
                    // The documents are linked only after the linked document has committed.
                    linkDocuments(refundId, linkedId);
                } catch (RecordException e) {
                    e.printStackTrace();
                    rollbackQuietly(linkConn);
                } catch (DbException e) {
                    e.printStackTrace();
                } catch (ConfigException e) {
                    e.printStackTrace();
                } finally {
                    linkConn.close();
                }
            }
            return refund;
        } catch (RecordException e) {
            // A RecordException from writing the refund surfaces as DatabaseException with the
            // same message.
            throw new DatabaseException(e.getMessage(), e);
        }
    }
}
