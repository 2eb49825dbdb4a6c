package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.sql.SQLException;
import java.util.logging.Level;
import unnamed.CacheMode;
import unnamed.ConfigException;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataRequest;
import unnamed.DataType;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;

/**
 * Persists unit names, VAT rates, operators, payment forms, cash transfers and daily fiscal
 * reports through pooled connections. Each write runs in one transaction and resets the matching
 * cache before the commit. A DatabaseException, RecordException or ConfigException rolls the
 * transaction back and is then rethrown, with RecordException wrapped as DatabaseException.
 */
class PcmDbController implements DbController {

    private DbLocation dbMode = DbLocation.REMOTE_DB;
    private boolean cacheEnabled2 = false;
    private PcmDbController delegate = null;
    String description;
    /**
     * Starts at NO_ID. While it stays there, writes without a session add no change-log entry.
     */
    private Integer defaultId = PcmDbController.NO_ID;
    private ProductRef2 operator = null;
    private String schemaName = "";
    private CacheMode scope = CacheMode.ALL;
    private Boolean printEnabled = true;
    private boolean autoRefund = false;
    private Boolean autoCommit = true;
    private Boolean autoCommit2 = true;
    private boolean enabled = true;

    /**
     * Written as text into document headers and report rows. It is also the key for per-register
     * number formats and counters.
     */
    private Integer cashRegisterId = 0;

    private ConnectionProvider connectionProvider = null;

    final int maxRetries = 12;
    int counter = 0;
    int step = 1;

    // resolver wartości NO_ID
    IdentifierFactory idResolver = null;
    
    final Integer batchSize = 2000;

    private boolean debugEnabled = false;
    private boolean replicationMode = false;
    private boolean monitoringEnabled = true;
    /**
     * Sentinel for "no id". It is compared with compareTo, so any Integer holding -1 matches it.
     */
    static final Integer NO_ID = -1;
    ControllerExtension extension;
    private boolean fullTaxFlag = true;
    private int cachedCount = 0;
    private final String timestampFormat = "yyyyMMddHHmmss";

    @Override
    public DataRecord writeUnitName(final DataRecord rec) throws DatabaseException, ConfigException {
        if (debugEnabled) {
            System.out.println("Czekam unitname buf");
        }

        DataRecord out = null;
        DbConnection3 connection = connectionProvider.getConnection();  // Pobierz połączenie z puli
        try {
            connection.begin();

            /* Tłumaczenie NO_ID */
            if (replicationMode == false) {
                // Outside replication mode every write is an insert, whatever id the record
                // carries.
                out = DbQueries.saveUnitName(connection, rec,
                        UnitSql.insertQuery(rec), UnitSql.insertValues(rec, idResolver),
                        getLastIdQuery(), idResolver);
            } else {
                // In replication mode an empty id still means a new row. A filled id is translated
                // to the server id and checked for existence, and that result picks both the write
                // query and its values.
                ProductRef2 unitNameId = rec.getId("UnitNameId");
                if (unitNameId.isEmpty()) {
                    out = DbQueries.saveUnitName(connection, rec,
                            UnitSql.insertQuery(rec), UnitSql.insertValues(rec, idResolver),
                            getLastIdQuery(), idResolver);
                } else {
                    int unitNameServerId = idResolver.toServerId(unitNameId);
                    Integer unitId = new Integer(unitNameServerId);

                    Boolean exists = DbQueries.recordExists(connection, UnitSql.existsQuery(), unitId, "Jednostka miary");
                    out = DbQueries.saveUnitName(connection, rec,
                            UnitSql.writeQuery(exists), UnitSql.writeValues(rec, exists, idResolver),
                            getLastIdQuery(), idResolver);
                }
            }

            // Reset cache 
            invalidateCache(RecordUtils.toCursor(out), DataType.UNIT_NAME, false);

            // The cache reset runs inside the transaction, so an exception from it rolls the write
            // back instead of committing it.
            connection.commit();
        } catch (DatabaseException de) {
            rollbackQuietly(connection);
            throw de;
        } catch (RecordException re) {
            rollbackQuietly(connection);
            throw new DatabaseException("[TPcmDbController:unitNameWrite]" + getDbInfo() + "Błąd przy odczycie ID jednostki miary ", re);
        } catch (ConnectionException2 e) {
        } catch (SQLException se) {
            rollbackQuietly(connection);
            throw new DatabaseException("[TPcmDbController:unitNameWrite]" + getDbInfo() + "Błąd przy odczycie ID jednostki miary ", se);
        } catch (ConnectionException e) {
            throw new ConfigException("[TPcmDbController:unitNameWrite]" + getDbInfo() + "Błąd przy odczycie ID jednostki miary ", e);
        } finally {
            // Released on every path, including the rethrows above.
            connection.release();
        }
        return out;
    }

    public RecordCursor loadUnitNames() throws DatabaseException {
        if (debugEnabled) {
            System.out.println("Czekam unitname buf");
        }

        DbConnection3 connection = connectionProvider.getConnection();
        return DbQueries.loadUnitNames(connection, UnitSql.selectAll(), idResolver);
    }

    @Override
    public DataRecord updateUnitName(final ProductRef2 id) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();

        DataRecord out = null;

        try {

            beginTransaction(connection);

            // The client-side id is translated to the server id before any SQL is built from it.
            int unitServerId = idResolver.toServerId(id);
            Integer unitId = new Integer(unitServerId);
            /* Tłumaczenie NO_ID */

            out = DbQueries.updateUnitName(connection, id, UnitSql.updateSelect(unitId), UnitSql.updateStatement(unitId), UnitSql.updateKey());
            invalidateCache(RecordUtils.toCursor(out), DataType.UNIT_NAME, false);

            commitQuietly(connection);
        } catch (DatabaseException de) {
            rollbackQuietly(connection);
            throw de;
        } catch (RecordException re) {
            rollbackQuietly(connection);
            throw new DatabaseException(re.getMessage(), re);
        } catch (ConfigException ce) {
            rollbackQuietly(connection);
            throw ce;
        } finally {
            connection.release();
        }
        return out;
    }

    @Override
    public DataRecord loadVatRate(final ProductRef2 id) throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();

        try {

            /* Tłumaczenie NO_ID */
            int unitServerId = idResolver.toServerId(id);
            Integer vatId = new Integer(unitServerId);

            return DbQueries.loadVatRate(connection, VatRateSql.selectById(vatId), idResolver);
        } catch (RecordException re) {
            throw new DatabaseException(re.getMessage(), re);
        }
    }

    @Override
    public DataRecord writeVatRate(final DataRecord rec) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();

        DataRecord out = null;

        try {
            beginTransaction(connection);
            if (replicationMode == false) {
                out = DbQueries.saveVatRate(connection, rec,
                        VatRateSql.insertQuery(rec), VatRateSql.insertValues(rec, idResolver),
                        getLastIdQuery(), idResolver);
            } else {
                ProductRef2 vatRateId = rec.getId("VatRateId");
                if (vatRateId.isEmpty()) {
                    out = DbQueries.saveVatRate(connection, rec,
                            VatRateSql.insertQuery(rec), VatRateSql.insertValues(rec, idResolver),
                            getLastIdQuery(), idResolver);
                } else {
                    int vatRateServerId = idResolver.toServerId(vatRateId);
                    Integer vatRate = new Integer(vatRateServerId);
                    Boolean exists = DbQueries.recordExists(connection, VatRateSql.existsQuery(), vatRate, "Stawka vat");
                    out = DbQueries.saveVatRate(connection, rec,
                            VatRateSql.writeQuery(exists), VatRateSql.writeValues(rec, exists, idResolver),
                            getLastIdQuery(), idResolver);
                }
            }

            // Reset cache 
            invalidateCache(RecordUtils.toCursor(out), DataType.VAT_RATE, false);

            commitQuietly(connection);
        } catch (DatabaseException de) {
            rollbackQuietly(connection);
            throw de;
        } catch (RecordException re) {
            rollbackQuietly(connection);
            throw new DatabaseException("[TPcmDbController:vatRateWrite]" + getDbInfo() + "Błąd przy odczycie ID stawki vat ", re);
        } catch (ConfigException ce) {
            rollbackQuietly(connection);
            throw ce;
        } finally {
            connection.release();
        }
        return out;
    }

    @Override
    public DataRecord updateVatRate(final ProductRef2 id) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();

        DataRecord out;

        try {
            beginTransaction(connection);

            int vatRateServerId = idResolver.toServerId(id);
            Integer vatId = new Integer(vatRateServerId);

            out = DbQueries.updateVatRate(connection, id, VatRateSql.updateSelect(vatId),
                    VatRateSql.updateStatement(vatId), VatRateSql.updateKey());
            invalidateCache(RecordUtils.toCursor(out), DataType.VAT_RATE, false);
            commitQuietly(connection);

        } catch (DatabaseException de) {
            rollbackQuietly(connection);
            throw de;
        } catch (RecordException re) {
            rollbackQuietly(connection);
            throw new DatabaseException(re.getMessage(), re);
        } catch (ConfigException ce) {
            rollbackQuietly(connection);
            throw ce;
        } finally {
            connection.release();
        }
        return out;
    }

    public RecordCursor loadVatRates() throws DatabaseException {
        DbConnection3 db = connectionProvider.getConnection();
        return DbQueries.loadVatRates(db, VatRateSql.selectAll(), idResolver);
    }

    @Override
    public DataRecord readPrepaidUser(final ProductRef2 id) throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();
        try {
            /* Tłumaczenie NO_ID */
            int operatorServerId = idResolver.toServerId(id);
            Integer operatorId = new Integer(operatorServerId);
            
            // The two registry keys must match the ones writeOperator deletes and inserts.
            return DbQueries.loadOperator(connection, OperatorSql.selectWithPrepaid(operatorId, "PcPos7PrepaidUser", "PcPos7PrepaidPwd"), idResolver);
        } catch (RecordException re) {
            throw new DatabaseException(re.getMessage(), re);
        } finally {
            connection.release();
        }
    }

    @Override
    public DataRecord writeOperator(final DataRecord rec) throws DatabaseException, ConfigException {
        DataRecord out = null;

        DbConnection3 connection = connectionProvider.getConnection();
        // True only outside replication mode. It goes unchanged to every saveOperator call.
        final boolean p2 = !replicationMode;

        try {
            beginTransaction(connection);

            if (replicationMode == false) {
                out = DbQueries.saveOperator(connection, rec,
                        OperatorSql.insertQuery(rec), OperatorSql.insertValues(rec, idResolver),
                        OperatorSql.detailQuery(), OperatorSql.detailInsertQuery(rec),
                        OperatorSql.detailInsertValues(rec, idResolver),
                        OperatorSql.detailKeys(rec), p2, getLastIdQuery(), idResolver);
            } else {
                ProductRef2 operatorId = rec.getId("OperatorId");
                if (operatorId.isEmpty()) {
                    out = DbQueries.saveOperator(connection, rec,
                            OperatorSql.insertQuery(rec), OperatorSql.insertValues(rec, idResolver),
                            OperatorSql.detailQuery(), OperatorSql.detailInsertQuery(rec),
                            OperatorSql.detailInsertValues(rec, idResolver),
                            OperatorSql.detailKeys(rec), p2, getLastIdQuery(), idResolver);
                } else {
                    int operatorServerId = idResolver.toServerId(operatorId);
                    Integer operatorIdx = new Integer(operatorServerId);
                    Boolean exists = DbQueries.recordExists(connection, OperatorSql.existsQuery(), operatorIdx, "Użytkownik");
                    out = DbQueries.saveOperator(connection, rec,
                            OperatorSql.writeQuery(exists), OperatorSql.writeValues(rec, exists, idResolver),
                            OperatorSql.detailQuery(), OperatorSql.detailInsertQuery(rec),
                            OperatorSql.detailInsertValues(rec, idResolver),
                            OperatorSql.detailKeys(rec), p2, getLastIdQuery(), idResolver);
                }
            }

            // Dla operatora pcposa zapisz (lub usuń) wpisy rejestrowe prepaidu
            String operatorId1 = out.getString("Identifier");
            // Both prepaid registry entries are always deleted first. An empty PrepaidUser or
            // PrepaidPassword therefore leaves no entry rather than keeping the previous one.
            DbQueries.deleteRegistryEntries(connection, "PcPos7PrepaidUser", operatorId1);
            DbQueries.deleteRegistryEntries(connection, "PcPos7PrepaidPwd", operatorId1);

            String prepaidUser = out.getString("PrepaidUser");
            if (prepaidUser.length() > 0) {
                DbQueries.insertRegistryEntry(connection, "PcPos7PrepaidUser", operatorId1, prepaidUser);
            }

            String prepaidPassword = out.getString("PrepaidPassword");
            if (prepaidPassword.length() > 0) {
                DbQueries.insertRegistryEntry(connection, "PcPos7PrepaidPwd", operatorId1, prepaidPassword);
            }

            invalidateCache(RecordUtils.toCursor(out), DataType.OPERATOR, false);

            commitQuietly(connection);
        } catch (DatabaseException de) {
            rollbackQuietly(connection);
            throw de;
        } catch (RecordException re) {
            rollbackQuietly(connection);
            throw new DatabaseException("[TPcmDbController:operatorWrite]" + getDbInfo() + "Błąd przy odczycie ID operatora ", re);
        } catch (ConfigException ce) {
            rollbackQuietly(connection);
            throw ce;
        } finally {
            connection.release();
        }
        return out;
    }

    @Override
    public DataRecord updateOperator(final ProductRef2 id) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();

        DataRecord out;

        try {
            beginTransaction(connection);

            int operatorServerId = idResolver.toServerId(id);
            Integer operatorId = new Integer(operatorServerId);
            // Mirrors p2 in writeOperator: true only outside replication mode.
            boolean f5 = true;
            if (replicationMode) {
                f5 = false;
            }

            out = DbQueries.updateOperator(connection, id, OperatorSql.updateSelect(operatorId), idResolver, f5);
            invalidateCache(RecordUtils.toCursor(out), DataType.OPERATOR, false);
            commitQuietly(connection);
        } catch (DatabaseException de) {
            rollbackQuietly(connection);
            throw de;
        } catch (RecordException re) {
            rollbackQuietly(connection);
            throw new DatabaseException(re.getMessage(), re);
        } catch (ConfigException ce) {
            rollbackQuietly(connection);
            throw ce;
        } finally {
            connection.release();
        }
        return out;
    }

    @Override
    public RecordCursor loadOperators() throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();
        // Selects with the same registry keys writeOperator writes, so each operator row carries
        // its prepaid login.
        return DbQueries.loadOperators(connection, OperatorSql.selectAllWithPrepaid("PcPos7PrepaidUser", "PcPos7PrepaidPwd"), idResolver, true);
    }

    @Override
    public DataRecord writeCashTransfer(final DataRecord inRec) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();
        // Standalone call: this method owns the transaction and releases the connection when done.
        return saveCashTransfer(connection, inRec, true, true);
    }

    /**
     * cleanUp decides whether the connection is released here. useTransaction decides whether this
     * method begins, commits and rolls back. With both false, the caller keeps the connection and
     * transaction control. The fiscal-print link below still runs after that.
     */
    private DataRecord saveCashTransfer(DbConnection3 connection, final DataRecord inRec, boolean cleanUp, boolean useTransaction) throws DatabaseException, ConfigException {
        DataRecord transferRecord = inRec;
        DataRecord savedRecord;

        try {

            if (useTransaction) {
                beginTransaction(connection);
            }

            DataMap newFields = new DataMap();
            // Tworzenie numeru dokumentu
            if (inRec.getId("DocId").isEmpty()) {
                DataRequest m1;

                // The comparison ignores case, so "payin" also selects PAY_IN. Any other DocType,
                // including an empty one, is treated as PAY_OUT.
                if (inRec.getString("DocType").compareToIgnoreCase("PayIn") == 0) {
                    m1 = DataRequest.PAY_IN;
                } else {
                    m1 = DataRequest.PAY_OUT;
                }

                String format7;
                boolean perRegister = false;
                format7 = DbQueries.loadNumberFormat(connection, DocumentQueries.formatQuery(m1, false), DocumentQueries.counterTable(m1, false),
                        DocumentQueries.documentKey(m1), fullTaxFlag, DocumentQueries.formatColumn(m1));

                // A document-wide format that is blank or whitespace falls back to the
                // per-register format for cashRegisterId. perRegister then also decides where the
                // counter comes from.
                if (format7.trim().length() == 0) {
                    perRegister = true;
                    format7 = DbQueries.loadRegisterNumberFormat(connection, DocumentQueries.formatQuery(m1, true), DocumentQueries.counterTable(m1, true),
                            DocumentQueries.registerKey(m1, this.cashRegisterId.intValue()), fullTaxFlag, DocumentQueries.formatColumn(m1), this.cashRegisterId.intValue());
                }

                int paramInt;
                // With fullTaxFlag set, cachedCount is used and no database counter is advanced.
                // Otherwise the counter comes from the same level, register or document, as the
                // format.
                if (fullTaxFlag) {
                    paramInt = this.cachedCount;
                } else if (perRegister) {
                    paramInt = DbQueries.nextRegisterCounter(connection, DocumentQueries.counterQuery(m1, true), DocumentQueries.counterTable(m1, true),
                            DocumentQueries.registerKey(m1, this.cashRegisterId.intValue()), DocumentQueries.counterColumn(m1), this.cashRegisterId.intValue());
                } else {
                    paramInt = DbQueries.nextCounter(connection, DocumentQueries.counterQuery(m1, false), DocumentQueries.counterTable(m1, false),
                            DocumentQueries.documentKey(m1), DocumentQueries.counterColumn(m1));
                }

                DatePeriod tl = DbQueries.currentDate(connection);
                // The database date is the default. With timezone adjustment and a LastUpdate
                // value present, the record's own time dates the number instead.
                if (isAdjustTimezone() && inRec.has("LastUpdate")){
                    tl = DateUtils.fromValue(inRec.getValue("LastUpdate"));
                }

                newFields.put("DocCounter", new Integer(paramInt));
                newFields.put("DocFormattedNumber", new String(formatDocument(tl, paramInt, format7, perRegister, 0)));

                // The merged record carries DocCounter and DocFormattedNumber into the header
                // insert and into the number read back below.
                transferRecord = RecordUtils.merge(inRec, newFields);
            }

            // Wpis do bazy
            DatePeriod currentPeriodt = DbQueries.currentDate(connection);
            // The same date rule is applied again for the header, even when the record already had
            // a DocId.
            if (this.isAdjustTimezone() && inRec.has("LastUpdate")) {
                currentPeriodt = DateUtils.fromValue(inRec.getValue("LastUpdate"));
            }

            // The print state goes into the header only in replication mode. Otherwise 0 is
            // written.
            savedRecord = DbQueries.saveCashTransfer(connection, transferRecord, DocumentQueries.headerQuery(transferRecord),
                    DocumentQueries.headerValues(transferRecord, cashRegisterId.toString(), 0, replicationMode ? getPrintState() : 0, currentPeriodt, idResolver),
                    DocumentQueries.positionQuery(), DocumentQueries.positionValues(transferRecord, 0), DocumentQueries.paymentQuery(),
                    DocumentQueries.paymentValues(transferRecord, idResolver), schemaName, getLastIdQuery(), idResolver);

            setPrintState(1);

            Integer version = 0;

            String docFormattedNumber;
            Integer docID;
            // A DocId that cannot be read back aborts the save. The rollback happens here only
            // when this method owns the transaction.
            try {
                final ProductRef2 tmp7 = savedRecord.getId("DocId");
                int tmp2 = idResolver.toServerId(tmp7);
                docID = tmp2;
                docFormattedNumber = transferRecord.getString("DocFormattedNumber");
            } catch (RecordException re2) {
                if (useTransaction) {
                    rollbackQuietly(connection);
                }
                throw new DatabaseException("[TPcmDbController:cashTransferWrite]" + getDbInfo() + " B\u0142ad tworzenia numeru dokumentu", re2);
            }

            Integer sessionServerId = 0;
            DatePeriod d3 = DateUtils.now();
            boolean f1 = false;
            final ProductRef2 tmp8;
            // The session is optional. A missing SessionId leaves the entry dated now with no
            // session. When a session is present, its zmTime dates the change-log entry.
            try {
                tmp8 = transferRecord.getId("SessionId");
                if (!tmp8.isEmpty()) {
                    d3 = DateUtils.fromValue(transferRecord.getValue("zmTime"));
                    f1 = true;
                    int tmp3 = idResolver.toServerId(tmp8);
                    sessionServerId = tmp3;
                }
            } catch (RecordException ce) {
                // brak sesji - wpis do monitoringu bez niej
            }

            // Monitoring is best effort. Any Throwable is logged at INFO and the transaction still
            // commits.
            try {
                if (monitoringEnabled) {
                    if (f1) {
                        // The entry text is the fixed prefix, then the document number between
                        // doubled single quotes, then the date as yyyyMMdd between slashes. For
                        // example, number KP/7 yields the prefix followed by ''KP/7''/, the
                        // eight-digit date and a closing slash.
                        DbQueries.logSessionChange(
                                connection,
                                ChangeLogSql.entry(f1 ? sessionServerId : defaultId,
                                        ChangeLogSql.CHANGE_TYPE,
                                        Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
                                        String.format("%s''%s''/%s/", "54(PLAN_DF)/", docFormattedNumber, d3.format("yyyyMMdd")),
                                        false,
                                        docID.toString()),
                                d3);

                    } else {
                        // Without a session, an entry is written only when defaultId has been
                        // changed from NO_ID.
                        if (defaultId.compareTo(PcmDbController.NO_ID) != 0) {
                            DbQueries.logChange(
                                    connection, ChangeLogSql.entry(f1 ? sessionServerId : defaultId,
                                            ChangeLogSql.CHANGE_TYPE,
                                            Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
                                            String.format("%s''%s''/%s/", "54(PLAN_DF)/", docFormattedNumber, d3.format("yyyyMMdd")),
                                            true,
                                            docID.toString()));
                        }
                    }
                }

            } catch (Throwable th) {
                getLogger().log(Level.INFO, "[TPcmDbController:cashTransferWrite]" + getDbInfo() + " B\u0142\u0105d zapisu do monitoringu", th);
            }

            // The cache reset runs inside the transaction, before the optional position row and
            // the commit.
            invalidateCache(RecordUtils.toCursor(savedRecord), DataType.DOCUMENT, false);
            // With printing enabled, a single position row for the transfer is stored in the same
            // transaction.
            if (printEnabled) {
                DbQueries.saveDocumentPositions(connection, savedRecord.getId("DocId"), schemaName, CashTransferPosition.ONE_POSITION, null, idResolver);
            }

            if (useTransaction) {
                commitQuietly(connection);
            }
        } catch (DatabaseException de) {
            if (useTransaction) {
                rollbackQuietly(connection);
            }
            throw de;
        } catch (ConfigException ce) {
            if (useTransaction) {
                rollbackQuietly(connection);
            }
            throw ce;
        } catch (RecordException re) {
            if (useTransaction) {
                rollbackQuietly(connection);
            }
            throw new DatabaseException("[TPcmDbController:cashTransferWrite] " + getDbInfo() + "Błąd podczas odczytu danych", re);
        } finally {
            // The connection stays open when the caller asked to keep it.
            if (cleanUp) {
                connection.release();
            }
        }

        // This runs after the commit and release, and only when the save succeeded, since every
        // failure above is rethrown. A RecordException while reading the ids skips the link
        // without notice.
        if (autoCommit2) {
            try {
                ProductRef2 docId = savedRecord.getId("DocId");
                ProductRef2 operatorId = savedRecord.getId("OperatorId");
                boolean fiscalFlag = false;
                linkFiscalPrint(docId, operatorId, fiscalFlag, useTransaction);
            } catch (RecordException re) {
                // Nie powiodło się - trudno ;)
            }
        }

        return savedRecord;
    }

    @Override
    public DataRecord loadPaymentForm(final ProductRef2 id) throws DatabaseException {
        DbConnection3 connection = connectionProvider.getConnection();

        try {
            /* Tłumaczenie NO_ID */
            int paymentFormServerId = idResolver.toServerId(id);
            Integer paymentFormId = new Integer(paymentFormServerId);

            return DbQueries.loadPaymentForm(connection,
                    PaymentFormSql.selectById(paymentFormId),
                    idResolver, true);
        } catch (RecordException re) {
            throw new DatabaseException(re.getMessage(), re);
        }
    }

    @Override
    public DataRecord writePaymentForm(final DataRecord rec) throws DatabaseException, ConfigException {
        if (debugEnabled) {
            System.out.println("Czekam unitname buf");
        }

        DbConnection3 connection = connectionProvider.getConnection();
        DataRecord out = null;
        try {
            beginTransaction(connection);
            if (replicationMode == false) {
                // The final flag is false for plain inserts and true only after the existence
                // check.
                out = DbQueries.savePaymentForm(connection, rec,
                        PaymentFormSql.insertQuery(rec, idResolver), PaymentFormSql.insertValues(rec),
                        false, idResolver);
            } else {
                ProductRef2 paymentFormId = rec.getId("PaymentFormId");
                if (paymentFormId.isEmpty()) {
                    out = DbQueries.savePaymentForm(connection, rec,
                            PaymentFormSql.insertQuery(rec, idResolver), PaymentFormSql.insertValues(rec),
                            false, idResolver);
                } else {
                    int paymentFormServerId = idResolver.toServerId(paymentFormId);
                    Integer paymentForm = new Integer(paymentFormServerId);
                    // Payment forms are checked by code, with the server id passed as text, unlike
                    // the numeric check used for the other types.
                    Boolean exists = DbQueries.codeExists(connection, PaymentFormSql.existsQuery(), paymentForm.toString(), "Forma płatności");
                    out = DbQueries.savePaymentForm(connection, rec,
                            PaymentFormSql.writeQuery(exists), PaymentFormSql.writeValues(rec, exists, idResolver),
                            true, idResolver);
                }
            }

            // Reset cache
            invalidateCache(RecordUtils.toCursor(out), DataType.PAYMENT_FORM, false);
            commitQuietly(connection);
        } catch (DatabaseException de) {
            rollbackQuietly(connection);
            throw de;
        } catch (RecordException re) {
            rollbackQuietly(connection);
            throw new DatabaseException("[TPcmDbController:paymentFormWrite]" + getDbInfo() + "Błąd przy odczycie ID formy płatności ", re);
        } catch (ConfigException ce) {
            rollbackQuietly(connection);
            throw ce;
        } finally {
            connection.release();
        }
        return out;
    }

    @Override
    public DataRecord updatePaymentForm(final ProductRef2 id) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();
        DataRecord out;

        try {
            beginTransaction(connection);
            /* Tłumaczenie NO_ID */
            int paymentFormId = idResolver.toServerId(id);
            Integer paymentIdx = new Integer(paymentFormId);

            out = DbQueries.updatePaymentForm(connection, id, PaymentFormSql.updateStatement(paymentIdx));

            // Reset cache
            invalidateCache(RecordUtils.toCursor(out), DataType.PAYMENT_FORM, false);
            commitQuietly(connection);
        } catch (DatabaseException de) {
            rollbackQuietly(connection);
            throw de;
        } catch (RecordException re) {
            rollbackQuietly(connection);
            throw new DatabaseException(re.getMessage(), re);
        } catch (ConfigException ce) {
            rollbackQuietly(connection);
            throw ce;
        } finally {
            connection.release();
        }
        return out;
    }

    public RecordCursor loadPaymentForms() throws DatabaseException {
        if (debugEnabled) {
            System.out.println("Czekam payment buf");
        }

        DbConnection3 connection = connectionProvider.getConnection();
        return DbQueries.loadPaymentForms(connection, PaymentFormSql.selectAll(), idResolver);
    }

    /**
     * Numbers the daily report the same way cash transfers are numbered, using DAILY formats and
     * counters. It always runs in its own transaction and always releases the connection.
     */
    @Override
    public void saveFiscalReport(final DataRecord rec) throws DatabaseException, ConfigException {
        DbConnection3 connection = connectionProvider.getConnection();
        try {
            beginTransaction(connection);

            String format7;
            boolean perRegister = false;
            format7 = DbQueries.loadNumberFormat(connection, DocumentQueries.formatQuery(DataRequest.DAILY, false), DocumentQueries.counterTable(DataRequest.DAILY, false),
                    DocumentQueries.documentKey(DataRequest.DAILY), fullTaxFlag, DocumentQueries.formatColumn(DataRequest.DAILY));

            if (format7.trim().length() == 0) {
                perRegister = true;
                format7 = DbQueries.loadRegisterNumberFormat(connection, DocumentQueries.formatQuery(DataRequest.DAILY, true), DocumentQueries.counterTable(DataRequest.DAILY, true),
                        DocumentQueries.registerKey(DataRequest.DAILY, this.cashRegisterId.intValue()), fullTaxFlag, DocumentQueries.formatColumn(DataRequest.DAILY), this.cashRegisterId.intValue());
            }

            int paramInt;
            if (fullTaxFlag) {
                paramInt = this.cachedCount;
            } else if (perRegister) {
                paramInt = DbQueries.nextRegisterCounter(connection, DocumentQueries.counterQuery(DataRequest.DAILY, true), DocumentQueries.counterTable(DataRequest.DAILY, true),
                        DocumentQueries.registerKey(DataRequest.DAILY, this.cashRegisterId.intValue()), DocumentQueries.counterColumn(DataRequest.DAILY), this.cashRegisterId.intValue());
            } else {
                paramInt = DbQueries.nextCounter(connection, DocumentQueries.counterQuery(DataRequest.DAILY, false), DocumentQueries.counterTable(DataRequest.DAILY, false),
                        DocumentQueries.documentKey(DataRequest.DAILY), DocumentQueries.counterColumn(DataRequest.DAILY));
            }

            DatePeriod lastUpdate = DbQueries.currentDate(connection);

            // An unreadable LastUpdate is ignored here and the database date is kept. In cash
            // transfers the same failure aborts the save.
            if (isAdjustTimezone() && rec.has("LastUpdate")) {
                try{
                lastUpdate = DateUtils.fromValue(rec.getValue("LastUpdate"));
                } catch (RecordException re) {
                    // Nie powiodło się - trudno ;)
                }
            }

            String formattedPosts = formatDocument(lastUpdate, paramInt, format7, perRegister, 0);

            // The replication flag is passed as 1 or 0. The text returned by the save becomes the
            // change-log value in place of a document id.
            String binaryXmlBuffer = DbQueries.saveFiscalReport(connection, DocumentQueries.reportQuery(),
                    DocumentQueries.reportValues(rec, cashRegisterId.toString(), formattedPosts, replicationMode ? 1 : 0, this.operator, lastUpdate, idResolver),
                    DocumentQueries.reportDetailQuery(), DocumentQueries.reportDetailValues(rec, cashRegisterId.toString()), this.schemaName, getLastIdQuery());

            Integer sessionServerId = 0;
            DatePeriod d3 = DateUtils.now();
            boolean f1 = false;
            try {
                final ProductRef2 tmp8 = rec.getId("SessionId");
                if (!tmp8.isEmpty()) {
                    d3 = DateUtils.fromValue(rec.getValue("zmTime"));
                    f1 = true;
                    int tmp2 = idResolver.toServerId(tmp8);
                    sessionServerId = tmp2;
                }
            } catch (RecordException ce) {
                // brak sesji - wpis do monitoringu bez niej
            }

            try {
                if (monitoringEnabled) {
                    if (f1) {
                        DbQueries.logSessionChange(
                                connection,
                                ChangeLogSql.entry(sessionServerId,
                                        ChangeLogSql.CHANGE_TYPE,
                                        Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
                                        String.format("%s''%s''/%s/", "53(UTARG_DF)/", formattedPosts, d3.format("yyyyMMdd")),
                                        false,
                                        binaryXmlBuffer),
                                d3);

                    } else {
                        // Same rule as for cash transfers: without a session, an entry is written
                        // only when defaultId has been changed from NO_ID.
                        if (this.defaultId.compareTo(PcmDbController.NO_ID) != 0) {
                            DbQueries.logChange(
                                    connection, ChangeLogSql.entry(defaultId, ChangeLogSql.CHANGE_TYPE,
                                            Integer.valueOf(DocumentTypeCodes.pcmtabDok.ordinal()),
                                            String.format("%s''%s''/%s/", "53(UTARG_DF)/", formattedPosts, d3.format("yyyyMMdd")),
                                            true, binaryXmlBuffer));
                        }
                    }
                }

            } catch (Throwable th) {
                getLogger().log(Level.INFO, "[TPcmDbController:saveFiscalReport]" + getDbInfo() + " B\u0142\u0105d zapisu do monitoringu", th);
            }

            commitQuietly(connection);
        } catch (ConfigException e) {
            rollbackQuietly(connection);
            throw e;
        } catch (DatabaseException e) {
            rollbackQuietly(connection);
            throw e;
        } finally {
            connection.release();
        }
    }
}
