package unnamed;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PospremiumDbController;
import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pos72db.DbLibDocument;
import pl.com.galnolix.pos72db.DocumentFormulaType;
import pl.com.galnolix.pos72db.PosDbOperator;
import pl.com.galnolix.pos72db.StockDbLib;

public class ReceiptQueries {

    private static PospremiumDbController premiumHandler = null;

    /**
     * This returns the formatted document number. It releases the connection only when
     * withCompress is set.
     */
    static String createDocument(DbConnection3 ct, ProductRef2 contractRef, int posStatus, ProductRef2 clientRef, String posId3, IdentifierFactory idMapper, int formatType, boolean withCompress, int formatPattern) throws DatabaseException, DbException, RecordException {
        try {
            String posId2 = "";

            ArrayList<QueryParam2> pp = new ArrayList<QueryParam2>();
            int[] ids;
            ids = idMapper.toIds(contractRef);
            pp.add(NamedQueryParams.param("PosId", ids[0]));
            pp.add(NamedQueryParams.param("ReceiptId", ids[1]));

            posId2 = allocateDocNumber(pp, ct, posStatus, clientRef, posId3, idMapper, formatType, formatPattern);

            // allocateDocNumber must run first because it appends DocNr and DocCounter to pp, so
            // this update binds PosId, ReceiptId, DocNr and DocCounter.
            NamedQueryParams.execute(ct, updateReceiptCountersSql(), pp, "", false);
            return posId2;
        } finally {
            // The connection is released only when withCompress is set, and then even on failure.
            // Otherwise the caller keeps ownership of it.
            if (withCompress) {
                ct.release();
            }
        }
    }

    static String setPendingStatus(DbConnection3 ct, ProductRef2 ChgRef, int pos, IdentifierFactory idMapper, boolean withCompress) throws DbException, RecordException {
        try {
            String posId2 = "";

            ArrayList<QueryParam2> pp = new ArrayList<QueryParam2>();

            int[] ids;
            ids = idMapper.toIds(ChgRef);
            pp.add(NamedQueryParams.param("PosId", ids[0]));
            pp.add(NamedQueryParams.param("ReceiptId", ids[1]));
            pp.add(NamedQueryParams.param("IsPending", pos));
            NamedQueryParams.execute(ct, updateReceiptPendingSql(), pp, "", false);
            return posId2;
        } finally {
            if (withCompress) {
                ct.release();
            }
        }
    }

    private static String allocateDocNumber(ArrayList<QueryParam2> pp, DbConnection3 ct, int docType, ProductRef2 cashierRef, String docCounter, IdentifierFactory idMapper, int operationType, int formatPattern) throws DatabaseException {
        DatePeriod date;
        date = DateUtils.now();
        DatePeriod validFrom = date;
        try {
            // The counter is allocated against the first day of the current year, so a call on any
            // day of year Y passes Y-01-01. If building that date fails, validFrom stays at the
            // current moment.
            validFrom = DateUtils.createDate(date.getYear(), 1, 1);
        } catch (ConfigException3 ex) {
            ex.printStackTrace();
        }
        int counter = 0;
        try {
            counter = DbLibDocument.allocateDocumentCounter(docType, validFrom, ct, false, false);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
        //Pobranie danych stanowiska
        try {
            // Only failures of the station read matter here; they surface as DatabaseException.
            PosDbOperator.readPos(ct, cashierRef, idMapper, false);
        } catch (DbException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }

        String docNumber = "";
        FormatOptions formatOptions = TextFormatter.createOptions();
        // The same allocated counter is used as both the document counter and the sequence.
        // docCounter is the pattern being formatted, and operationType sets the padding.
        formatOptions.setDocCounter(counter);
        formatOptions.setSequence(counter);
        formatOptions.setDate(DateUtils.now());
        formatOptions.setMode(formatPattern);
        formatOptions.setPadding(operationType);
        docNumber = TextFormatter.format(docCounter, formatOptions);

        pp.add(NamedQueryParams.param("DocNr", docNumber));
        pp.add(NamedQueryParams.param("DocCounter", counter));
        return docNumber;
    }

    static RecordCursor queryReceipts(DbConnection3 conn, IdentifierFactory idMapper, DatePeriod lastUpdate, boolean compressQuery) throws DbException {
        //Lista parametrów
        ArrayList<QueryParam2> params = NamedQueryParams.newList();
        //Zapytanie
        String query = "select PosId, ReceiptId, IsActive, Type, DocNr, IsPending, PendingOwner, LastUpdate from Receipt ";

        if (lastUpdate != null) {
            query += " where LastUpdate>:dLastUpdate";
            params.add(NamedQueryParams.param("dLastUpdate", lastUpdate));
        } else {
            // Without lastUpdate, only pending receipts are loaded: active ones, plus inactive
            // ones of type 1017. With lastUpdate, every row changed since then is returned,
            // whatever its state.
            query += " where IsPending=1 and (IsActive=1 or (IsActive=0 AND Type=1017 ))";
        }
        return NamedQueryParams.query(conn, query, params, new ReceiptRowMapper(idMapper), compressQuery);
    }

    static RecordCursor queryContracts(DbConnection3 conn, IdentifierFactory idMapper, DatePeriod lastUpdate, boolean compressQuery) throws DbException {
        //Lista parametrów
        ArrayList<QueryParam2> params = NamedQueryParams.newList();
        DatePeriod pDate = DateUtils.now();
        //Zapytanie
        String query = "select ContractId, IsActive, Name, ContractType, ContractStart, ContractEnd, LastUpdate from Contract ";

        if (lastUpdate != null) {
            query += " where LastUpdate>:dLastUpdate";
            params.add(NamedQueryParams.param("dLastUpdate", lastUpdate));
        } else {
            // Both parameters carry today's date, which selects contracts whose range includes
            // today at both ends.
            params.add(NamedQueryParams.param("dData", pDate.getDate().toSqlDate()));
            params.add(NamedQueryParams.param("dData1", pDate.getDate().toSqlDate()));

            query += " where ContractStart<=:dData and ContractEnd>=:dData1 and IsActive<>0";
        }
        return NamedQueryParams.query(conn, query, params, new ContractRowMapper(idMapper), compressQuery);
    }

    /**
     * Both connection exception types are rethrown as ConfigException with their message and
     * cause.
     */
    static void beginTransaction(DbConnection3 ct) throws ConfigException {
        try {
            ct.startTransaction();
        } catch (ConnectionException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (ConnectionException2 ex) {
            throw new ConfigException(ex.getMessage(), ex);
        }
    }

    static void commitTransaction(DbConnection3 ct) {
        try {
            ct.commit();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (ConnectionException2 ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rollback failures are only printed, so the caller's own exception is what propagates.
     */
    static void rollbackTransaction(DbConnection3 ct) {
        try {
            ct.rollback();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (ConnectionException2 ex) {
            ex.printStackTrace();
        }
    }

    static DataRecord updateReceiptDocument(DataRecord receipt, DbConnection3 ct, IdentifierFactory idMapper, boolean withCompress) throws ServiceException, ConfigException {
        try {
            int[] ids;
            DataMap params = new DataMap();
            List<QueryParam2> pp = new ArrayList<QueryParam2>();

            beginTransaction(ct);

            try {
                //DocId-ReceipId-ProgramPOS
                ids = idMapper.toIds(receipt.getRef("DocId"));
                pp.add(NamedQueryParams.param("PosId", ids[0]));
                pp.add(NamedQueryParams.param("ReceiptId", ids[1]));
                params.put("DocId", receipt.getRef("DocId").getValue());
                //OperatorID
                pp.add(NamedQueryParams.param("OperatorId", idMapper.toId(receipt.getRef("OperatorId"))));
                //ShiftId
                pp.add(NamedQueryParams.param("ShiftId", idMapper.toIds(receipt.getRef("ShiftId"))[0]));
                //IsPending
                int isPendingDB = 0;
                // IsPending defaults to 0 when the record lacks the entry.
                if (receipt.contains("IsPending")) {
                    isPendingDB = receipt.getInt("IsPending");
                }
                pp.add(NamedQueryParams.param("IsPending", isPendingDB));

                // Only a ChangeDataSource entry that is present and true selects the alternate
                // statement. A missing entry counts as false.
                NamedQueryParams.execute(ct, buildUpdateReceiptPendingSql(receipt.contains("ChangeDataSource") && receipt.getBoolean("ChangeDataSource").booleanValue()), pp, "", false);
                // Stock processing runs inside the same transaction as the receipt update, so a
                // RecordException or DbException from either one rolls back both. It runs only
                // when withCompress is set and stock updates are not disabled.
                if (withCompress && !AppSettings.getInstance().isStockUpdateDisabled()) {
                    StockDbLib.processDocument(receipt, receipt.getRef("WarehouseId"), ct, idMapper, false, false);
                }
            } catch (RecordException tvre) {
                rollbackTransaction(ct);
                throw new ServiceException(tvre.getMessage(), tvre);
            } catch (DbException ex) {
                rollbackTransaction(ct);
                throw new ServiceException(ex.getMessage(), ex);
            }
            // This point is reached only when no exception was thrown. Commit failures are only
            // printed and never reach the caller.
            commitTransaction(ct);

            return RecordUtils.merge(params, receipt);
        } finally {
            // Unlike the other methods here, this one always releases the connection, whatever
            // withCompress is.
            ct.release();
        }
    }

    public static void setPendingOwner(ProductRef2 ChgRef, String owner,
            int newOwner, DbConnection3 ct, IdentifierFactory clientMapper, boolean useTransaction, boolean withCompress) throws ServiceException, ConfigException {
        try {
            int[] ids;

            List<QueryParam2> pp = new ArrayList<QueryParam2>();
            // When useTransaction is false, commit and rollback are left to the caller's
            // transaction.
            if (useTransaction) {
                beginTransaction(ct);
            }
            try {

                ids = clientMapper.toIds(ChgRef);
                pp.add(NamedQueryParams.param("PosId", ids[0]));
                pp.add(NamedQueryParams.param("ReceiptId", ids[1]));
                pp.add(NamedQueryParams.param("PendingOwner", owner));
                // The newOwner argument is written to the IsPending column, and owner is written
                // to PendingOwner.
                pp.add(NamedQueryParams.param("IsPending", newOwner));
                NamedQueryParams.execute(ct, updateReceiptPendingOwnerSql(), pp, "", false);
            } catch (RecordException tvre) {
                if (useTransaction) {
                    rollbackTransaction(ct);
                }
                throw new ServiceException(tvre.getMessage(), tvre);
            } catch (DbException ex) {
                if (useTransaction) {
                    rollbackTransaction(ct);
                }
                throw new ServiceException(ex.getMessage(), ex);
            }
            if (useTransaction) {
                commitTransaction(ct);
            }
        } finally {
            if (withCompress) {
                ct.release();
            }
        }
    }

    /**
     * Stock state is updated from the recalculated document's DocId before merging, and the
     * connection is released only when withCompress is set.
     */
    static DataRecord calculateFormula(DataRecord recordToCalculate, ProductRef2 clientRef, ProductRef2 slaveRef, ProductRef2 cashierRef,
            DbConnection3 ct, String ProgramPOS, IdentifierFactory clientMapper, boolean withCompress) throws ServiceException {
        try {
            boolean withInfinity = AppSettings.getContext().getSettings().isInfinityEnabled();
            DataRecord newDocument = DbLibDocument.fetchReceiptRecord(recordToCalculate, DocumentFormulaType.FORMULA, ct, ProgramPOS, clientRef, slaveRef, true, false, withInfinity);

            StockDbLib.updateDocumentState(newDocument.getRef("DocId"), "", cashierRef, true, ct, clientMapper, ProgramPOS, true, true);

            return RecordUtils.merge(newDocument, recordToCalculate);
        } catch (RecordException ex) {
            throw new ServiceException(ex.getMessage(), ex);
        } catch (DbException ex) {
            throw new ServiceException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            ex.printStackTrace();
            throw new ServiceException(ex.getMessage(), ex);
        } finally {
            if (withCompress) {
                ct.release();
            }
        }
    }

    /**
     * Neither statement opens a transaction or releases the connection, so the caller has to keep
     * the two updates atomic.
     */
    public static void updateReceiptStatus(DbConnection3 ct, ProductRef2 ChgRef, int newStatus, IdentifierFactory idMapper) throws DbException, RecordException {
        int[] ids;
        List<QueryParam2> pp = new ArrayList<QueryParam2>();
        ids = idMapper.toIds(ChgRef);
        pp.add(NamedQueryParams.param("PosId", ids[0]));
        pp.add(NamedQueryParams.param("ReceiptId", ids[1]));
        pp.add(NamedQueryParams.param("Status", newStatus));
        NamedQueryParams.execute(ct, updateDocExtStatusSql(), pp, "", false);

        List<QueryParam2> pp2 = new ArrayList<QueryParam2>();
        pp2.add(NamedQueryParams.param("PosId", ids[0]));
        pp2.add(NamedQueryParams.param("ReceiptId", ids[1]));
        // Pending state 4 is one of the states accepted by the receipt report filter, alongside 0
        // and 2.
        pp2.add(NamedQueryParams.param("IsPending", 4));
        NamedQueryParams.execute(ct, updateReceiptPendingSql(), pp2, "", false);
    }

    public static RecordCursor queryReceiptReport(DbConnection3 ct, int[] documentCode, DatePeriod dateFrom, DatePeriod dateTo, IdentifierFactory idMapper, ReceiptDateField dateType, boolean allStatus, ReceiptFilter whereParam) throws DbException {
        StringBuilder builder = new StringBuilder();
        StringBuilder sqlCondition = new StringBuilder();
        String dateParam = "";
        // documentCode must hold at least one element. Its first code drives the VAT select, the
        // join and the row mapper even when several codes are filtered.
        String addonSql = selectReceiptVatSql(ct.getDbType(), documentCode[0]) + ", ReceiptDescription.Description as RoomReservationId ";

        String joinSql = taxPayerJoin(documentCode[0])
                + " LEFT JOIN ReceiptDescription ON (Receipt.ReceiptId= ReceiptDescription.ReceiptId AND Receipt.PosId= ReceiptDescription.PosId) ";

        if (allStatus) {
            builder.append(selectReceiptJoinedWithoutStatusSql(addonSql, joinSql));
        } else {
            builder.append(selectReceiptJoinedSql(addonSql, joinSql));
        }
        //Lista parametrów
        ArrayList<QueryParam2> receiptReportParams = new ArrayList<QueryParam2>();

        //Zapytanie
        sqlCondition.append(" WHERE ");
        sqlCondition.append(" ( Receipt.IsPending = 0  OR Receipt.IsPending = 2  OR Receipt.IsPending = 4 ) ");
        //Warunek typu dokumentu
        if (documentCode.length > 1) {
            String codes = "";
            for (int code : documentCode) {
                codes += code + ",";
            }
            sqlCondition.append(" AND Receipt.Type IN (" + codes.substring(0, codes.length() - 1) + ") AND Receipt.isActive = 1 ");
        } else {
            // A single code of 0 applies no type filter and no isActive filter.
            if (documentCode[0] != 0) {
                sqlCondition.append(" AND Receipt.Type = :Type  AND Receipt.isActive = 1 ");
                receiptReportParams.add(NamedQueryParams.param("Type", documentCode[0]));
            }
        }
        //wybranie typu daty
        dateParam = "";
        // Any unlisted dateType falls back to OperationDate. A null dateType makes the switch
        // throw NullPointerException.
        switch (dateType) {
            case OperationDate: {
                dateParam = "Receipt.OperationDate";
                break;
            }
            case DeliveryDateTime: {
                dateParam = "DocExt.DeliveryDateTime";
                break;
            }
            case IssueDateTime: {
                dateParam = "DocExt.IssueDateTime";
                break;
            }
            case LastUpdate:
                dateParam = "Receipt.LastUpdate";
                break;
            default: {
                dateParam = "Receipt.OperationDate";
                break;
            }
        }
        // The date range is half-open, so dateFrom is included and dateTo is excluded.
        if (dateFrom != null) {
            receiptReportParams.add(NamedQueryParams.param("Od", dateFrom));
            sqlCondition.append(" AND " + dateParam + " >= :Od ");
        }
        if (dateTo != null) {
            receiptReportParams.add(NamedQueryParams.param("Do", dateTo));
            sqlCondition.append(" AND " + dateParam + " < :Do ");
        }
        // Operator ids are concatenated as they are, so [3, 7] gives " AND Receipt.OperatorId IN
        // (3,7)".
        if (whereParam != null && whereParam.getOperatorIds().size() > 0) {
            Iterator<?> i = whereParam.getOperatorIds().iterator();
            String userString = "(";
            while (i.hasNext()) {
                userString += i.next();
                if (i.hasNext()) {
                    userString += ",";
                }
            }
            userString += ")";
            sqlCondition.append(" AND Receipt.OperatorId IN " + userString);
        }

        sqlCondition.append(" AND ReceiptDescription.DescType = 113 AND ReceiptDescription.Description IS NOT NULL");
        sqlCondition.append(" AND ReceiptDescription.DescType = 123 AND ReceiptDescription.Description IS NOT NULL");
        sqlCondition.append(" AND ReceiptDescription.DescType = 122 AND ReceiptDescription.Description IS NOT NULL");
        sqlCondition.append(" AND ReceiptDescription.DescType = 124 AND ReceiptDescription.Description IS NOT NULL");

        builder.append(sqlCondition.toString());

        // Sorting uses the same date column as the range filter, newest first.
        builder.append(" ORDER BY " + dateParam + " DESC");

        // The row mapper receives the same WHERE text and parameter list as the main query.
        return NamedQueryParams.query(ct, builder.toString(), receiptReportParams,
                new ReceiptTypeRowMapper(idMapper, ct, documentCode[0], sqlCondition.toString(), receiptReportParams),
                true);
    }

}
