package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import unnamed.DatabaseException;
import unnamed.ConfigException;
import unnamed.ProductLookupException;
import unnamed.DataAccessException;
import unnamed.DataType;
import unnamed.DataRequest;
import unnamed.CacheMode;
import unnamed.CashierProfile;
import unnamed.Callback;
import unnamed.DbType;
import unnamed.DbConnection3;
import unnamed.DataMap;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.DocumentField;
import unnamed.ConfigException3;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.IdentifierFactory;

/**
 * Keeps one POS session and shift state per instance. Every public and private operation opens its
 * own connection, works inside one transaction and releases the connection in a finally block.
 */
class PcmDbController implements DbController {

    private DbLocation dbMode = DbLocation.REMOTE_DB;
    private boolean cacheEnabled2 = false;
    /**
     * Holds the id of the current session row. NO_ID means no session is open, so shift finishing
     * and change log entries are skipped.
     */
    private Integer defaultId = PcmDbController.NO_ID;
    private ProductRef2 operator = null;
    private String schemaName = "";
    private CacheMode scope = CacheMode.ALL;
    private Boolean printEnabled = true;
    private Boolean autoCommit2 = true;
    private Boolean autoFlush = true;
    private boolean activeOnly = true;
    private Integer cashRegisterId = 0;
    private ConnectionProvider connectionHolder = null;
    final int maxRetries = 12;
    String appVersion = "7.1.4.0";
    private String configId = "0";
    int counter = 0;
    IdentifierFactory idResolver = null;
    String description;
    final Integer batchSize = 2000;
    private DbType dbVendor = DbType.SYBASE;
    private boolean flagAc = false;
    static final Integer NO_ID = -1;
    SchedulePriceBuffer resultCache;
    private boolean fullTaxFlag = true;
    private int cachedCount = 0;
    /**
     * This flag is static, so it is shared by every controller instance, unlike cacheEnabled2.
     */
    private static boolean cacheEnabled = false;
    private final String dateTimeFormat = "yyyyMMddHHmmss";

    /**
     * Opens a session row and records it in the change log. When flagAc is false, every call
     * inserts a fresh session id. When flagAc is true, rows tagged with the previous id (or with
     * "-1" if there was none) are retagged to the new id.
     */
    private void startSession(ProductRef2 productRef) throws DatabaseException, ConfigException {
        DbConnection3 session = connectionHolder.openConnection();
        try {
            // The operator is copied before the transaction, so it stays set even if the insert
            // below fails.
            operator = productRef.copy();
            beginTransaction(session);
            if (!flagAc) {
                defaultId = DbQueries.insertReturningId(session, ChangeLogSql.insertSessionQuery(productRef, configId, 12, appVersion, idResolver), getLastIdQuery());
            } else {
                if (defaultId.compareTo(NO_ID) == 0) {
                    defaultId = DbQueries.insertReturningId(session, ChangeLogSql.insertSessionQuery(productRef, configId, 12, appVersion, idResolver), getLastIdQuery());
                    DbQueries.replaceSessionId(session, "POSSesja", defaultId.toString(), "-1");
                } else {
                    Integer tmp = defaultId;
                    defaultId = DbQueries.insertReturningId(session, ChangeLogSql.insertSessionQuery(productRef, configId, 12, appVersion, idResolver), getLastIdQuery());
                    DbQueries.replaceSessionId(session, "POSSesja", defaultId.toString(), tmp.toString());
                }
            }
            // A failure here is swallowed and the session row is still committed.
            try {
                DbQueries.execute(session, ChangeLogSql.insertChangeQuery(defaultId, ChangeLogSql.code1, DocumentTypeCodes.pcmtabBrak.ordinal(), "", true));
            } catch (DatabaseException e) {
                // a failed change log entry does not stop the session
            }

            commitQuietly(session);
        } catch (ConfigException ex) {
            rollbackQuietly(session);
            ex.printStackTrace();
            throw ex;
        } catch (DatabaseException ex) {
            rollbackQuietly(session);
            ex.printStackTrace();
            throw ex;
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            session.release();
        }

    }

    private void closeShift() throws DatabaseException, ConfigException {
        finishShift(1);
    }

    /**
     * Does nothing without an open session. The shift is closed first, then the session end is
     * logged, all in one transaction.
     */
    private void finishShift(int mode) throws DatabaseException, ConfigException {
        if (defaultId.compareTo(NO_ID)==0) return;
        DbConnection3 session = connectionHolder.openConnection();
        try {
            beginTransaction(session);
            // The open shift is closed only when autoCommit2 is set and an operator was stored by
            // startSession.
            if (autoCommit2) {
                try {
                    if (operator != null) applyShiftClose(session, mode, operator, true, null);
                } catch(ProductLookupException ex) {
                    // no open shift to close
                }
            }
            // defaultId is reset only when the end entry is written. If it is not written, the
            // session counts as still open.
            if (DbQueries.execute(session, ChangeLogSql.insertChangeQuery(defaultId, ChangeLogSql.code2, DocumentTypeCodes.pcmtabBrak.ordinal(), "", true))) {
                defaultId = NO_ID;
            }
            commitQuietly(session);
        } catch(ConfigException ex) {
            rollbackQuietly(session);
            throw ex;
        } catch(DatabaseException ex) {
            rollbackQuietly(session);
            throw ex;
        } finally {
            // This runs even when the transaction fails, so the print state is always back to 1
            // afterwards.
            setPrintState(1);
            session.release();
        }
    }

    @Override
    public CashierProfile getShiftStatus(ProductRef2 productRef) throws DatabaseException, ConfigException {
        DbConnection3 sessionHolder = connectionHolder.openConnection();
        boolean needRollback = true;
        try {
            beginTransaction(sessionHolder);
            ProductRef2 shiftCashRef = DbQueries.findShiftRef(sessionHolder, QueryParams.shiftQuery(), QueryParams.shiftParams(idResolver.toId(productRef), 1), false, idResolver);
            ShiftRecord shiftData = DbQueries.readShift(sessionHolder, new Integer(idResolver.toId(shiftCashRef)));
            CashierProfile shiftRecord = ShiftMapper.toShiftStatus(shiftData);
            commitQuietly(sessionHolder);
            needRollback = false;
            return shiftRecord;
        } catch (ConfigException ex) {
            rollbackQuietly(sessionHolder);
            needRollback = false;
            throw ex;
        } catch (DatabaseException ex) {
            rollbackQuietly(sessionHolder);
            needRollback = false;
            throw ex;
        } catch (ProductLookupException ex) {
            // no shift status: the day is not open
            rollbackQuietly(sessionHolder);
            needRollback = false;
            return CashierProfile.SHIFT_STATUS_DAY_CLOSED;
        } catch (RecordException ex) {
            rollbackQuietly(sessionHolder);
            needRollback = false;
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (needRollback) {
                rollbackQuietly(sessionHolder);
            }
            sessionHolder.release();
        }
    }

    /**
     * Writes two documents: one built from the header fields read for id, and a second one for
     * cashierRef that carries the derived closing value.
     */
    private DataRecord prepareOpenShift(ProductRef2 cashierRef, DbConnection3 sessionHolder, Integer id, ShiftRecord previousShift, int shiftId) throws DatabaseException {
        ArrayList fieldsA = DbQueries.readHeaderFields(sessionHolder, DocumentQueries.headerColumns(), id);
        ArrayList fieldsB = DbQueries.readItemFields(sessionHolder, DocumentQueries.itemColumns(), id);
        String number = computeShiftText(sessionHolder, DataRequest.PAY_IN, 0);
        int state = 1;
        int openingType;
        // autoFlush is read and then cleared, so only the first call after it is set gets opening
        // type 1. Every later call gets type 2.
        if (autoFlush) {
            openingType = 1;
        } else {
            openingType = 2;
        }
        autoFlush = false;
        boolean needBlueClose = false;
        DatePeriod openTime = DbQueries.currentTime(sessionHolder);
        ArrayList fields = DocumentQueries.payInFields(number, openingType, flagAc? getPrintState() : 0, openTime);
        setPrintState(1);
        Integer.valueOf(0);
        // findFieldValue returns null for an absent id, so the casts and unboxings below need
        // these fields present in both lists.
        Integer lastNo = (Integer)findFieldValue(fields, 47);
        ArrayList main = DbQueries.mergeFields(fieldsA, fields);
        Integer docId = DbQueries.insertDocument(sessionHolder, id, DocumentQueries.documentTables(), main, needBlueClose, DocumentQueries.itemTables(), fieldsB, schemaName, getLastIdQuery());
        DatePeriod currentTime = DateUtils.now();
        DbQueries.execute(sessionHolder, ChangeLogSql.insertChangeWithTabQuery(defaultId, ChangeLogSql.code401, DocumentTypeCodes.pcmtabDok.ordinal(), String.format("%s''%s''/%s/", "54(PLAN_DF)/", number, currentTime.format("yyyyMMdd")), true, docId.toString()));
        Integer.valueOf(0);
        BigDecimal plDF = BigDecimal.ZERO;
        BigDecimal amount = ((Amount)findFieldValue(fieldsA, 25)).toBigDecimal();
        Integer lastNoIn = (Integer)findFieldValue(fieldsA, 47);
        DatePeriod operTime = DateUtils.fromMillis(((Timestamp)findFieldValue(fieldsA, 3)).getTime());
        int changeDays = DbQueries.currentTime(sessionHolder).daysSince(operTime);
        // whole days are counted in seconds
        BigDecimal df = DbQueries.decodeAmount(amount).add(new BigDecimal(lastNo.intValue() - lastNoIn.intValue() + changeDays * 86400));
        fields = DocumentQueries.closingFields(DbQueries.encodeAmount(df), DbQueries.currentTime(sessionHolder));
        main = DbQueries.mergeFields(fieldsA, fields);
        Integer OcashInPl = DbQueries.insertDocument(sessionHolder, Integer.valueOf(idResolver.toId(cashierRef)), DocumentQueries.documentTables(), main, true, DocumentQueries.itemTables(), fieldsB, schemaName, getLastIdQuery());
        // The open time is rebuilt from the previous shift's date plus its stored time of day.
        DatePeriod timeSet = applyTimeOfDay(previousShift.openDate, Integer.valueOf(previousShift.openTime));
        DataMap answer = new DataMap();
        answer.put("IsOpen", new Boolean(true));
        answer.put("OpenTime", timeSet.toDate());
        answer.put("OperatorId", cashierRef.copy());
        answer.put("OperatorName", previousShift.operatorName);
        answer.put("OperatorNumber", Integer.valueOf(shiftId));
        answer.put("ShiftId", idResolver.toRef(OcashInPl.intValue()));

        // The lists are cleared only after both inserts have used them.
        fieldsB.clear();
        fieldsA.clear();
        if (printEnabled) DbQueries.postEvent(sessionHolder, null, schemaName, PositionFlag.SHIFT_REFRESH, answer, idResolver);
        return answer;
    }

    /**
     * Falls back to the bare date, unchanged, if the date and time cannot be combined.
     */
    private DatePeriod applyTimeOfDay(DatePeriod datePeriod, Integer timeOfDay) {
        int hour1 = DbQueries.hourOf(timeOfDay);
        int min1 = DbQueries.minuteOf(timeOfDay);
        int sec1 = DbQueries.secondOf(timeOfDay);
        try {
            return DateUtils.of(datePeriod.getYear(), datePeriod.getMonth(), datePeriod.getDay(),
                    hour1, min1, sec1);
        } catch (ConfigException3 ex) {
            return datePeriod;
        }
    }

    /**
     * The first field with a matching id wins. The result is null for an empty list or when no id
     * matches.
     */
    private Object findFieldValue(ArrayList<ListItem> fields, int fieldId) {
        Object val = null;
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getId() == fieldId) {
                val = fields.get(i).getValue();
                break;
            }
        }
        return val;
    }

    /**
     * The shift is committed before the event is posted. A failure while posting is rolled back
     * and dropped, and the shift stays open.
     */
    private DataRecord openShift(DataRecord shiftRecord) throws DatabaseException, ConfigException {
        DbConnection3 sessionHolder = connectionHolder.openConnection();
        DataMap retVal = null;
        try {
            beginTransaction(sessionHolder);
            retVal = saveOpenShift(sessionHolder, shiftRecord, true);
            commitQuietly(sessionHolder);
        } catch (ConfigException ex) {
            rollbackQuietly(sessionHolder);
            throw ex;
        } catch (DatabaseException ex) {
            rollbackQuietly(sessionHolder);
            throw ex;
        } catch (RecordException e) {
            rollbackQuietly(sessionHolder);
            throw new DatabaseException("[TPcmDbController:shiftOpen]" + describe() + " B\u0142ad podczas przygotowania dokumentu otwarcia zmiany", e);
        } finally {
            sessionHolder.release();
        }
        if (printEnabled) {
            sessionHolder = connectionHolder.openConnection();
            try {
                beginTransaction(sessionHolder);
                DbQueries.postEvent(sessionHolder, null, schemaName, PositionFlag.OPEN_SHIFT, retVal, idResolver);
                commitQuietly(sessionHolder);
            } catch (DatabaseException ex) {
                rollbackQuietly(sessionHolder);
            } finally {
                sessionHolder.release();
            }
        }
        return retVal;
    }

    /**
     * Inserts the opening document. When autoCommit2 is set, it also inserts a transfer document
     * and returns its id as ShiftId instead of the opening document's.
     */
    DataMap saveOpenShift(DbConnection3 sessionHolder, DataRecord dok, Boolean dopl) throws DatabaseException {
        DataRecord dokument = dok;
        ProductRef2 openCashRef = dok.getRef("DocId");
        DataMap openCash = new DataMap();
        // An empty DocId means the caller gave no number.
        if (openCashRef.isEmpty()) {
            // no number given: take the next one
            String number = computeShiftText(sessionHolder, DataRequest.PAY_IN, 0);
            openCash.put("DocFormattedNumber", number);
            dokument = RecordUtils.merge(dok, openCash);
        }
        DatePeriod operTime = DbQueries.currentTime(sessionHolder);
        // The record's LastUpdate overrides the database time only when timezone adjustment is on.
        if (this.isAdjustTimezone() && dok.has("LastUpdate")) {
            operTime = DateUtils.copyOf(dok.getDate("LastUpdate"));
        }
        DataRecord openDoc = DbQueries.insertDocumentRecord(sessionHolder, dokument, DocumentQueries.documentTablesFor(dokument),
                DocumentQueries.headerFields(dokument, cashRegisterId.toString(), 1, flagAc? getPrintState() : 0, operTime, idResolver),
                DocumentQueries.extraTables(), DocumentQueries.valueTables(dokument, 1), DocumentQueries.itemTables(),
                DocumentQueries.itemFields(dokument, idResolver), schemaName, getLastIdQuery(), idResolver);
        // Same order as elsewhere: the print state is read into the header fields before it is
        // reset to 1.
        setPrintState(1);
        DataMap data = new DataMap();
        ProductRef2 docId;
        String docNumber;
        try {
            data.put("ShiftCashInId", openDoc.getRef("DocId"));
            data.put("ShiftId", openDoc.getRef("DocId"));
            data.put("OperatorId", openDoc.getRef("OperatorId"));
            data.put("OpenTime", operTime.toDate());
            data.put("OperatorName", dok.getString("OperatorFamilyName"));
            data.put("OperatorNumber", dok.getInteger("OperatorNumber"));
            data.put("IsOpen", new Boolean(true));
            docId = openDoc.getRef("DocId");
            docNumber = dokument.getString("DocFormattedNumber");
        } catch (RecordException e) {
            throw new DatabaseException("[TPcmDbController:shiftOpen]" + describe() + " B\u0142ad podczas przygotowania dokumentu otwarcia zmiany", e);
        }
        if (dopl) {
            Integer docIdLr = new Integer(idResolver.toId(docId));
            DatePeriod currentTime = DateUtils.now();
            // Nothing is logged without an open session.
            if (defaultId.compareTo(NO_ID) != 0) {
                DbQueries.execute(sessionHolder, ChangeLogSql.insertChangeWithTabQuery(defaultId, ChangeLogSql.code401, DocumentTypeCodes.pcmtabDok.ordinal(), String.format("%s''%s''/%s/", "54(PLAN_DF)/", docNumber, currentTime.format("yyyyMMdd")), true, docIdLr.toString()));
            }
        }
        if (autoCommit2) {
            Amount transferValue = AmountFactory.of(dok.getDecimal("TransferValue"));
            // askStart is the same object as operTime, so clearing its time below also changes
            // operTime.
            DatePeriod askStart = operTime;
            // time of day in seconds, taken before the time is cleared
            int timeOfTransfer = askStart.getHour() * 3600 + askStart.getMinute() * 60 + askStart.getSecond();
            try {
                askStart.setTime(0, 0, 0);
            } catch (ConfigException3 ex) {
                getLogger().log(Level.INFO, "[TPcmDocument:saveDokWedrujacy]" + describe() + " B\u0142\u0105d ustawienia czasu", ex);
            }
            ProductRef2 operatorRef = dok.getRef("OperatorId");
            Integer operatorId = new Integer(idResolver.toId(operatorRef));
            DatePeriod timePlan = DbQueries.currentTime(sessionHolder);
            Integer docLeave = DbQueries.insertTransferDocument(sessionHolder, operatorId, DocumentQueries.documentTables(),
                    DocumentQueries.transferFields(transferValue, askStart, Integer.valueOf(timeOfTransfer), cashRegisterId.toString(), 0, 0, operatorRef, timePlan, idResolver),
                    schemaName, getLastIdQuery());
            DataMap data2 = new DataMap();
            data2.put("ShiftCashInId", openDoc.getRef("DocId"));
            data2.put("ShiftId", idResolver.toRef(docLeave.intValue()));
            data2.put("OperatorId", openDoc.getRef("OperatorId"));
            data2.put("OpenTime", timePlan.toDate());
            data2.put("OperatorName", dok.getString("OperatorFamilyName"));
            data2.put("OperatorNumber", dok.getInteger("OperatorNumber"));
            data2.put("IsOpen", new Boolean(true));
            return data2;
        }
        return data;
    }

    @Override
    public ProductRef2 closeShiftDoc(DataRecord shiftRecord, boolean isRemote) throws DatabaseException {
        DbConnection3 sessionHolder = connectionHolder.openConnection();
        ProductRef2 closeCash = null;
        try {
            beginTransaction(sessionHolder);
            boolean fiscalVersion = false;
            String number = DbQueries.readNumberFormat(sessionHolder, DocumentQueries.numberingTable(DataRequest.SHIFT_CLOSE, false), DocumentQueries.numberingColumn(DataRequest.SHIFT_CLOSE, false), DocumentQueries.numberingKey(DataRequest.SHIFT_CLOSE), fullTaxFlag, DocumentQueries.defaultNumbering(DataRequest.SHIFT_CLOSE));
            if (number.trim().length() == 0) {
                // no common numbering: use the one of this cash register
                fiscalVersion = true;
                number = DbQueries.readPosNumberFormat(sessionHolder, DocumentQueries.numberingTable(DataRequest.SHIFT_CLOSE, true), DocumentQueries.numberingColumn(DataRequest.SHIFT_CLOSE, true), DocumentQueries.posNumberingKey(DataRequest.SHIFT_CLOSE, cashRegisterId.intValue()), fullTaxFlag, DocumentQueries.defaultNumbering(DataRequest.SHIFT_CLOSE), cashRegisterId.intValue());
            }
            int haveRest;
            if (fullTaxFlag) {
                haveRest = cachedCount;
            } else if (fiscalVersion) {
                haveRest = DbQueries.readPosCounter(sessionHolder, DocumentQueries.counterTable(DataRequest.SHIFT_CLOSE, true), DocumentQueries.numberingColumn(DataRequest.SHIFT_CLOSE, true), DocumentQueries.posNumberingKey(DataRequest.SHIFT_CLOSE, cashRegisterId.intValue()), DocumentQueries.counterKey(DataRequest.SHIFT_CLOSE), cashRegisterId.intValue());
            } else {
                haveRest = DbQueries.readCounter(sessionHolder, DocumentQueries.counterTable(DataRequest.SHIFT_CLOSE, false), DocumentQueries.numberingColumn(DataRequest.SHIFT_CLOSE, false), DocumentQueries.numberingKey(DataRequest.SHIFT_CLOSE), DocumentQueries.counterKey(DataRequest.SHIFT_CLOSE));
            }
            DatePeriod sysDate = DbQueries.currentTime(sessionHolder);
            closeCash = ShiftMapper.saveShiftClose(shiftRecord, new String(formatDocument(sysDate, haveRest, number, fiscalVersion, 0)), getLastIdQuery(), sessionHolder, idResolver, isRemote, cashRegisterId.intValue());
            commitQuietly(sessionHolder);
        } catch (ConfigException ex) {
            rollbackQuietly(sessionHolder);
        } catch (DatabaseException ex) {
            rollbackQuietly(sessionHolder);
            throw ex;
        } finally {
            sessionHolder.release();
        }
        return closeCash;

    }

    @Override
    public DataRecord loadDocument(ProductRef2 refSymbol, DatePeriod initialDate, Callback callback) throws DatabaseException {
        return ShiftMapper.readDocument(refSymbol, connectionHolder.openConnection(), idResolver, callback, getLogger());
    }

    /**
     * Closes the operator's open shift. It throws ProductLookupException when the operator has no
     * shift.
     */
    private void applyShiftClose(DbConnection3 sessionHolder, int isClosePos, ProductRef2 userId, Boolean forcedClose, DatePeriod dateClose) throws DatabaseException, ProductLookupException {
        Integer cashierId = 0;
        String cashierName = "";
        Integer shiftId;
        try {
            Integer cashier = new Integer(idResolver.toId(userId));
            ProductRef2 shiftRef = DbQueries.findShiftRef(sessionHolder, QueryParams.shiftQuery(), QueryParams.shiftParams(cashier, 1), false, idResolver);
            shiftId = new Integer(idResolver.toId(shiftRef));
            // If the user record cannot be read, the event carries cashier number 0 and an empty
            // name.
            try {
                DataRecord userRec = readPrepaidUser(userId);
                cashierId = userRec.getInteger("CashierNumber");
                cashierName = userRec.getString("Identifier");
            } catch (DatabaseException ex) {
                // the operator's data are optional here
            }
        } catch (RecordException ex) {
            throw new DatabaseException(describe() + ex.getMessage(), ex);
        }
        ShiftRecord shiftData = DbQueries.readShift(sessionHolder, shiftId);
        // With isClosePos other than 0, only a shift in status 70 is closed. Anything else returns
        // without change.
        if (isClosePos == 0 || shiftData.status == 70) {
        } else {
            return;
        }
        // schemaName must hold a number here, because new Integer throws NumberFormatException
        // otherwise. A shift of another register is left open.
        if (shiftData.cashRegisterNo != new Integer(schemaName).intValue()) {
            System.out.println("Inna kasa statusu zmiany przy zamykaniu zmiany");
            return;
        }
        String number = this.computeShiftText(sessionHolder, DataRequest.PAY_OUT, 0);
        DatePeriod t = DbQueries.currentTime(sessionHolder);
        // The given close date replaces the database time only when timezone adjustment is on.
        if (this.isAdjustTimezone() && dateClose != null) {
            t = DateUtils.copyOf(dateClose);
        }
        DbQueries.closeShift(sessionHolder, shiftId, isClosePos, number, flagAc? getPrintState() : 0, t);
        if (printEnabled) {
            DataMap data = new DataMap();
            data.put("OperatorName", cashierName);
            data.put("OperatorNumber", cashierId);
            DbQueries.postEvent(sessionHolder, null, schemaName, PositionFlag.CLOSE_SHIFT, data, idResolver);
        }
        setPrintState(1);
        // The change log entry is written only for forced closes while a session is open.
        if (forcedClose && defaultId.compareTo(NO_ID) != 0) {
            DatePeriod currentTime = DateUtils.now();
            DbQueries.execute(sessionHolder, ChangeLogSql.insertChangeWithTabQuery(defaultId, ChangeLogSql.code401, DocumentTypeCodes.pcmtabDok.ordinal(), String.format("%s''%s''/%s/", "54(PLAN_DF)/", number, currentTime.format("yyyyMMdd")), true, shiftId.toString()));
        }
    }

    /**
     * Builds the next document number. The common numbering comes first; if its format is blank,
     * the per-register numbering is used and the document is marked as the fiscal variant.
     */
    private String computeShiftText(DbConnection3 sessionHolder, DataRequest request, int mode) throws DatabaseException {
        boolean fiscalVersion = false;
        String number = DbQueries.readNumberFormat(sessionHolder, DocumentQueries.numberingTable(request, false), DocumentQueries.numberingColumn(request, false), DocumentQueries.numberingKey(request), fullTaxFlag, DocumentQueries.defaultNumbering(request));
        if (number.trim().length() == 0) {
            fiscalVersion = true;
            number = DbQueries.readPosNumberFormat(sessionHolder, DocumentQueries.numberingTable(request, true), DocumentQueries.numberingColumn(request, true), DocumentQueries.posNumberingKey(request, cashRegisterId.intValue()), fullTaxFlag, DocumentQueries.defaultNumbering(request), cashRegisterId.intValue());
        }
        int haveRest;
        // With fullTaxFlag, the in-memory count is used and no counter is read.
        if (fullTaxFlag) {
            haveRest = cachedCount;
        } else if (fiscalVersion) {
            haveRest = DbQueries.readPosCounter(sessionHolder, DocumentQueries.counterTable(request, true), DocumentQueries.numberingColumn(request, true), DocumentQueries.posNumberingKey(request, cashRegisterId.intValue()), DocumentQueries.counterKey(request), cashRegisterId.intValue());
        } else {
            haveRest = DbQueries.readCounter(sessionHolder, DocumentQueries.counterTable(request, false), DocumentQueries.numberingColumn(request, false), DocumentQueries.numberingKey(request), DocumentQueries.counterKey(request));
        }
        DatePeriod sysDate = DbQueries.currentTime(sessionHolder);
        return new String(formatDocument(sysDate, haveRest, number, fiscalVersion, mode));
    }

    @Override
    public ProductRef2[] findProducts(String sought, boolean correctingPrice) throws DatabaseException, DataAccessException {
        DbConnection3 session = connectionHolder.openConnection();
        ProductRef2[] refSymbols = {};
        String costh, costp;
        costh = "";
        if (cacheEnabled2) {
            costp = ProductSqlBuilder.localProductQuery();
            refSymbols = DbQueries.findRefs(session, DataType.PRODUCT, costp, ProductSqlBuilder.searchParams(sought), idResolver);
        } else {
            costp = ProductSqlBuilder.productQuery(cashRegisterId, schemaName, activeOnly);
            try {
                refSymbols = DbQueries.searchRefs(session, DataType.PRODUCT, costp, ProductSqlBuilder.searchParams(sought), idResolver);
            } catch (DatabaseException ex) {
                // retry with the other form of the query
                costp = ProductSqlBuilder.fallbackProductQuery(cashRegisterId, schemaName, activeOnly);
                refSymbols = DbQueries.searchRefs(session, DataType.PRODUCT, costp, ProductSqlBuilder.searchParams(sought), idResolver);
            } finally {
                session.release();
            }
        }
        Integer count = 0;
        try {
            // The id of the first ref is taken as the product count checked against batchSize.
            count = new Integer(idResolver.toId(refSymbols[0]));
        } catch (RecordException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }

        if (isReady() && isReady()) {
            // More than batchSize (2000) products is refused.
            if (count.compareTo(batchSize) > 0) {
                throw new DataAccessException("Program w wersji demo nie obs\u0142uguje wi\u0119cej towar\u00f3w ni\u017c " + batchSize);
            }
        }
        return refSymbols;
    }

    @Override
    public ProductRef2[] searchProducts(String searchCriteria, String extraText, boolean isGetMore, boolean isWideSearch) {
        return new ProductRef2[0];
    }

    @Override
    public ProductRef2[] listProducts(Integer category) {
        return new ProductRef2[0];
    }

    @Override
    public DataRecord[] getProductDetails(ProductRef2[] refs) throws DatabaseException {
        DbConnection3 session = connectionHolder.openConnection();
        Integer productId;
        try {
            productId = new Integer(idResolver.toId(refs[0]));
        } catch (RecordException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
        DataRecord[] records = DbQueries.readRecords(session, ProductSqlBuilder.detailsQuery(productId), idResolver);
        // Prices read separately replace the price fields of the first record, keeping the field
        // order. Price1Brutto is dropped, and both allowance flags become false.
        if (cacheEnabled) {
            DataRecord others = ProductSqlBuilder.readPrices(connectionHolder.openConnection(), refs[0], idResolver);
            if (others != null) {
                // replace the prices of the first record with the ones read separately
                try {
                    BigDecimal CenaDet = others.getDecimal("CenaDet");
                    BigDecimal CenaDod = others.getDecimal("CenaDod");
                    BigDecimal CenaHurt = others.getDecimal("CenaHurt");
                    BigDecimal CenaNoc = others.getDecimal("CenaNoc");
                    int flagsOfPrice = others.getInteger("CenaOtwarta") == null ? 3 : others.getInteger("CenaOtwarta").intValue();
                    DataMap answer = new DataMap();
                    Iterator ib = records[0].fields();
                    while (ib.hasNext()) {
                        DocumentField wsk = (DocumentField)ib.next();
                        if (wsk.getName().compareToIgnoreCase("Price1Netto") == 0) {
                            answer.put("Price1Netto", CenaDet);
                        } else if (wsk.getName().compareToIgnoreCase("Price1Brutto") == 0) {
                            // not copied
                        } else if (wsk.getName().compareToIgnoreCase("Price2Netto") == 0) {
                            answer.put("Price2Netto", CenaHurt);
                        } else if (wsk.getName().compareToIgnoreCase("Price3Netto") == 0) {
                            answer.put("Price3Netto", CenaNoc);
                        } else if (wsk.getName().compareToIgnoreCase("Price4Netto") == 0) {
                            answer.put("Price4Netto", CenaDod);
                            // Price4Netto and LoyaltyPointsPrice take the same value.
                            answer.put("LoyaltyPointsPrice", CenaDod);
                        } else if (wsk.getName().compareToIgnoreCase("IsPriceChangeAllowed") == 0) {
                            answer.put("IsPriceChangeAllowed", Boolean.valueOf(false));
                            answer.put("IsDiscountForCardAllowed", Boolean.valueOf(false));
                        } else if (wsk.getName().compareToIgnoreCase("IsDiscountForCardAllowed") == 0) {
                            // already set together with IsPriceChangeAllowed
                        } else {
                            answer.add(wsk);
                        }
                    }
                    records[0] = answer;
                } catch (RecordException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return records;
    }
}
