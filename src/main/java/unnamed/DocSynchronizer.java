/*
 * Copies point-of-sale documents from a source database connection into a destination one, one
 * table at a time, using per-table handlers held in static fields. Each bulk pass reads the rows
 * changed since a stored last-update mark and applies them through the handler. It then writes
 * back the newest LastUpdate it saw, so the next run starts from there. Individual key changes
 * queued in LastUpdateNotes are replayed afterwards. The three static flags are set at each entry
 * point and read by the handlers while rows are applied, so every entry point overwrites them for
 * all later work.
 */
package unnamed;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.Pos72ReceiptDescription;

public class DocSynchronizer {
    
    /**
     * Shared mode switches that handler code reads during applyRow (ReceiptOperatorSync passes
     * syncFlagB to syncRow). synchronizeDocument and synchronizeFrozenReceipt set all three.
     * synchronizeFiscalReport sets only A and B, and stores syncTotalToMergeDocument into B.
     */
    static boolean syncFlagA = false;
    static boolean syncFlagB = false;
    static boolean syncFlagC = false;
    
    /**
     * Handlers are single static instances reused by every call. The shift and session handlers
     * exist twice: the Offline instances serve the LastUpdateNotes replay, and the other instances
     * serve the bulk shift and session passes.
     */
    static SessionEventHandler sessionEventSync = new SessionEventHandler();
    static OperatorShiftSynchronizer shiftOfflineSync = new OperatorShiftSynchronizer();
    static OperatorShiftSynchronizer operatorShiftSync = new OperatorShiftSynchronizer();
    static OperatorSessionSynchronizer sessionOfflineSync = new OperatorSessionSynchronizer();
    static OperatorSessionSynchronizer operatorSessionSync = new OperatorSessionSynchronizer();
    static ReceiptSynchronizer receiptSync = new ReceiptSynchronizer();
    static ReceiptBillHandler receiptBillSync = new ReceiptBillHandler();
    static ReceiptVatHandler receiptVatSync = new ReceiptVatHandler();
    static ReceiptOperatorSync addReceiptOperatorSync = new ReceiptOperatorSync();
    static ReceiptPointsHandler receiptPointsSync = new ReceiptPointsHandler();
    static ReceiptPointsParamHandler receiptPointsParamSync = new ReceiptPointsParamHandler();
    static ReceiptItemRuleHandler receiptItemDetailSync = new ReceiptItemRuleHandler();    
    static ReceiptItemHandler receiptItemSync = new ReceiptItemHandler();
    static ReceiptItemIndexHandler receiptItemIndexSync = new ReceiptItemIndexHandler();
    static ReceiptToReceiptHandler receiptToReceiptSync = new ReceiptToReceiptHandler();
    static ReceiptCouponHandler receiptCouponSync = new ReceiptCouponHandler();
    static ReceiptCurrencyHandler receiptCurrencySync = new ReceiptCurrencyHandler();
    static ReceiptPaymentHandler receiptPaymentSync = new ReceiptPaymentHandler();
    static ReceiptPaymentBonHandler receiptPaymentBonSync = new ReceiptPaymentBonHandler();
    static ReceiptDescriptionHandler receiptDescriptionSync = new ReceiptDescriptionHandler();
    static FiscalReportVatSynchronizer fiscalReportVatSync = new FiscalReportVatSynchronizer();
    static FiscalReportSynchronizer fiscalReportSync = new FiscalReportSynchronizer();
    static PaymentPlanSynchronizer paymentPlanSync = new PaymentPlanSynchronizer();    
    static CashierClearingSync cashierClearingSync = new CashierClearingSync();
    static CcPaymentExport ccPaymentSync = new CcPaymentExport();
    static CcCurrencyExport ccCurrencySync = new CcCurrencyExport();  
    static DocExtSync docExtSync = new DocExtSync();
    static DocItemExtSync docItemExtSync = new DocItemExtSync();

    /**
     * Runs the receipt pass, then the notes replay, then, when aSyncOperatorData is set, the
     * shift, session and cashier-clearing passes, counting applied rows in the returned
     * ClearingCounters. Any failure is wrapped in PosPremiumException and stops the remaining
     * passes. Both connections are closed at the end only when closeConnection is true.
     */
    public static ClearingCounters synchronizeDocument(DbConnection3 srcConn, DbConnection3 destConn, ProductRef2 receiptRef, ProductRef2 posRef, IdentifierFactory syncOptions, boolean syncRemoteReceipt, boolean syncRemoteDocument, boolean closeConnection, boolean syncTotalToMergeDocument, boolean aSyncOperatorData) throws PosPremiumException {
        ClearingCounters covenants = new ClearingCounters();
        
        // Each call overwrites these statics, so handler behaviour during this run follows the
        // arguments of the latest entry point called.
        syncFlagA = syncRemoteReceipt;
        syncFlagB = syncRemoteDocument;
        syncFlagC = syncTotalToMergeDocument;
        // Read mode stays false for every query and write in this method.
        boolean lReadMode = false;
        try {
            // Running maximum of LastUpdate over the rows seen; null until the first row, and then
            // no mark is written.
            DatePeriod dLastUpdateIn = null;
            receiptSync.setReceiptKey(receiptRef);
            receiptSync.setPosKey(posRef);
            // The last receipt id is loaded from the destination before the source is queried, so
            // the handler has it when rows are applied.
            receiptSync.loadLastReceiptId(destConn, syncOptions);
            RecordCursor rc = null;
            try {
                rc = receiptSync.selectChangedRows(srcConn, "Receipt", syncOptions, lReadMode);
            } catch (DbException ex) {
                ex.printStackTrace();
                throw new PosPremiumException("[PosPremium:SynchronizeDoc:synchronize]Blad przy odczycie z UdrStruct ", ex);
            }
            // A null cursor skips both this pass and the notes replay that follows it.
            if (rc != null) {
                try {
                    // The POS key from the options is needed for the ownership check on type-20
                    // receipts.
                    int lPosId = syncOptions.getIntValue(posRef);
                    while (rc.hasNext()) {
                        boolean okReceipt = true;
                        DataRecord row = rc.nextRecord();
                        int lPosNumber = RecordUtils.toInt(row.getInt("PosId"));
                        int lReceiptNumber = RecordUtils.toInt(row.getInt("ReceiptId"));
                        // Only type-20 rows are checked. A type-20 receipt with a description of
                        // type 53 is applied only when that description's value equals this POS's
                        // id. When no such description exists, okReceipt stays true and the row is
                        // applied.
                        if (row.getInteger("Type").intValue() == 20) {
                            Pos72ReceiptDescription lPos7Description = Pos72ReceiptDescription.load(srcConn, lPosNumber, lReceiptNumber, 53, false);
                            if (lPos7Description != null) {
                                okReceipt = lPos7Description.getValue().equalsIgnoreCase(Integer.toString(lPosId));
                            } 
                        } 
                        if (okReceipt) {
                            // Each receipt gets its own destination transaction, so receipts
                            // committed before a failure stay committed.
                            beginTransaction(destConn);
                            receiptSync.applyRow(srcConn, destConn, row, syncOptions, lReadMode, false);
                            covenants.receiptCount++;
                            
                            commitTransaction(destConn);
                        } 
                        // The mark is advanced even for skipped receipts. With rows at 10:00,
                        // 10:05 and 10:03, the mark becomes 10:00 and then 10:05, and it stays at
                        // 10:05 because 10:05 compared with 10:03 is at least zero.
                        DatePeriod lCurrLastPeroid = DateUtils.fromDate(row.getDate("LastUpdate"));
                        if (dLastUpdateIn != null && dLastUpdateIn.compareTo(lCurrLastPeroid) >= 0) 
                            continue; 
                        dLastUpdateIn = lCurrLastPeroid;
                    }
                    rc.close();
                    // The mark is saved through the source connection only after all rows
                    // succeeded. If a row fails, the exception leaves before this point and the
                    // same rows are read again next run.
                    if (dLastUpdateIn != null)
                        receiptSync.writeLastUpdate(dLastUpdateIn, srcConn, "Receipt", lReadMode); 
                } catch (ConfigException ex) {
                    ex.printStackTrace();
                    throw new PosPremiumException("[PosPremium:SynchronizeDoc:synchronize]Blad zwiazany z obsluga tranzakcji na bazie ", ex);
                } catch (Throwable ex) {
                    // sprawdzamy czy transakcja nie jest otwarta a jesli jest to ja zamykamy
                    if (destConn.isInTransaction())
                        rollbackTransaction(destConn); 
                    // Rollback happens only if a transaction is still open, because the failure
                    // may come after a commit or outside any transaction.
                    throw new PosPremiumException("[PosPremium:SynchronizeDoc:synchronize]Blad zwiazany z obsluga bazy ", ex);
                } 
                // Replays the queued single-row changes after the bulk receipt pass; this is
                // skipped when the receipt cursor was null.
                synchronizeLastUpdateNotes(srcConn, destConn, syncOptions, lReadMode);
            } 
            boolean syncOperators = aSyncOperatorData;
            if (syncOperators) {
                // The mark is reset so each table's mark is computed only from its own rows.
                dLastUpdateIn = null;
                try {
                    rc = operatorShiftSync.selectUpdatedShifts(srcConn, lReadMode);
                } catch (DbException ex) {
                    ex.printStackTrace();
                    throw new PosPremiumException("[PosPremium:SynchronizeDoc:synchronize]Blad przy odczycie z UdrStruct ", ex);
                }
                if (rc != null) {
                    try {
                        // All shift rows go into one destination transaction. A failure on any row
                        // rolls back the whole batch, and the stored mark is not advanced.
                        beginTransaction(destConn);
                        while (rc.hasNext()) {
                            DataRecord row = rc.nextRecord();
                            operatorShiftSync.upsertRecord(destConn, row, syncOptions, lReadMode);
                            covenants.shiftCount++;
                            DatePeriod lCurrLastPeroid = DateUtils.fromDate(row.getDate("LastUpdate"));
                            if (dLastUpdateIn != null && dLastUpdateIn.compareTo(lCurrLastPeroid) >= 0)
                                continue; 
                            dLastUpdateIn = lCurrLastPeroid;
                        } 
                        // The cursor is closed and the batch committed before the mark is saved,
                        // so the mark never runs ahead of the committed data.
                        rc.close();
                        commitTransaction(destConn);
                        if (dLastUpdateIn != null)
                            operatorShiftSync.saveLastUpdate(dLastUpdateIn, srcConn, "OperatorShift", lReadMode); 
                    } catch (Throwable ex) {
                        // The rollback here is unconditional. rollbackTransaction only prints
                        // errors, so the original exception is the one that propagates.
                        rollbackTransaction(destConn);
                        throw new PosPremiumException("[PosPremium:SynchronizeDoc:synchronize] OperatorShift ", ex);
                    } 
                } 
                dLastUpdateIn = null;
                try {
                    rc = operatorSessionSync.selectUpdatedSessions(srcConn, lReadMode);
                } catch (DbException ex) {
                    ex.printStackTrace();
                    throw new PosPremiumException("[PosPremium:SynchronizeDoc:synchronize]Blad przy odczycie z UdrStruct ", ex);
                } 
                if (rc != null) {
                    try {
                        // Same all-or-nothing batch as the shift pass, applied with applyRow on
                        // each session row.
                        beginTransaction(destConn);
                        while (rc.hasNext()) {
                            DataRecord row = rc.nextRecord();
                            operatorSessionSync.applyRow(srcConn, destConn, row, syncOptions, lReadMode);
                            covenants.sessionCount++;
                            DatePeriod lCurrLastPeroid = DateUtils.fromDate(row.getDate("LastUpdate"));
                            if (dLastUpdateIn != null && dLastUpdateIn.compareTo(lCurrLastPeroid) >= 0)
                                continue; 
                            dLastUpdateIn = lCurrLastPeroid;
                        } 
                        rc.close();
                        commitTransaction(destConn);
                        if (dLastUpdateIn != null)
                            operatorSessionSync.saveLastUpdate(dLastUpdateIn, srcConn, "OperatorSession", lReadMode); 
                    } catch (Throwable ex) {
                        rollbackTransaction(destConn);
                        throw new PosPremiumException("[PosPremium:SynchronizeDoc:synchronize] OperatorSession ", ex);
                    } 
                } 
                // Cashier clearing repeats the batch pattern and saves its mark under its own
                // table name.
                dLastUpdateIn = null;
                try {
                    rc = cashierClearingSync.selectChangedRows(srcConn, "CashierClearing", syncOptions, lReadMode);
                } catch (DbException ex) {
                    ex.printStackTrace();
                    throw new PosPremiumException("[PosPremium:SynchronizeDoc:synchronize]Blad przy odczycie z UdrStruct ", ex);
                } 
                if (rc != null) {
                    try {
                        beginTransaction(destConn);
                        while (rc.hasNext()) {
                            DataRecord row = rc.nextRecord();
                            cashierClearingSync.applyRow(srcConn, destConn, row, syncOptions, lReadMode, false);
                            covenants.clearingCount++;
                            DatePeriod lCurrLastPeroid = DateUtils.fromDate(row.getDate("LastUpdate"));
                            if (dLastUpdateIn != null && dLastUpdateIn.compareTo(lCurrLastPeroid) >= 0)
                                continue; 
                            dLastUpdateIn = lCurrLastPeroid;
                        } 
                        rc.close();
                        commitTransaction(destConn);
                        if (dLastUpdateIn != null)
                            cashierClearingSync.writeLastUpdate(dLastUpdateIn, srcConn, "CashierClearing", lReadMode); 
                    } catch (Throwable ex) {
                        rollbackTransaction(destConn);
                        throw new PosPremiumException("[PosPremium:SynchronizeDoc:synchronize] CashierClearing ", ex);
                    } 
                    // The notes are replayed a second time so that queued changes made during the
                    // operator passes are also handled.
                    synchronizeLastUpdateNotes(srcConn, destConn, syncOptions, lReadMode);
                } 
            } 
        } finally {
            // The connections are closed even when an exception is propagating, but only when the
            // caller handed over ownership with closeConnection.
            if (closeConnection) {
                srcConn.close();
                destConn.close();
            } 
        } 
        return covenants;
    }
    
    /**
     * Imports type-20 receipts that are not yet stamped for this POS, using a separate mark,
     * RemoteReceipt, that is kept in the destination database. Each receipt that has no type-53
     * description gets one written to the source, and then the receipt is applied to the
     * destination. Returns the number of receipts applied.
     */
    public static int synchronizeFrozenReceipt(Logger logger, 
            DbConnection3 srcConn, 
            DbConnection3 destConn, 
            ProductRef2 receiptRef, 
            ProductRef2 posRef, 
            IdentifierFactory syncOptions, boolean syncRemoteReceipt, boolean syncRemoteDocument, boolean closeConnection, boolean syncTotalToMergeDocument, boolean aSyncOperatorData) throws PosPremiumException {
        boolean lReadMode = false;
        int documentCount = 0;
        
        syncFlagA = syncRemoteReceipt;
        syncFlagB = syncRemoteDocument;
        syncFlagC = syncTotalToMergeDocument;

        RecordCursor rc = null;
        try {
            DatePeriod dLastUpdateIn = null;
            // This POS key is compared, as text, with the Description column in the query below.
            int posKey = syncOptions.getIntValue(posRef);
            receiptSync.setReceiptKey(receiptRef);
            receiptSync.setPosKey(posRef);
            DatePeriod localTime = null;
            try {
                // The source database's own clock is read before the query. It becomes the new
                // mark, so rows updated while this run is working are newer than the mark and are
                // fetched next time.
                localTime = DateUtils.fromDate(NamedQueryParams.querySingle(srcConn, "select getdate() as czas", NamedQueryParams.newParams(), (QueryOptions)null, lReadMode).getDate("Czas"));
            } catch (Throwable ex) {
                ex.printStackTrace();
                throw new PosPremiumException("[PosPremium:SynchronizeDoc:synchronizeFrozenReceiptToLocalDb]Blad przy odczycie nowego czasu ", ex);
            }
            try {
                // Unlike the receipt pass, this mark is read from and written to the destination
                // connection.
                dLastUpdateIn = pl.com.galnolix.pos72db.TableInfo.getLastUpdate(destConn, "RemoteReceipt", lReadMode);                
                
                // The query selects receipts newer than the mark, of type 20, that lack a type-53
                // description equal to this POS's key. Rows come in LastUpdate order.
                String lMultiRemoteReceiptQueryDef = 
                   "select * from Receipt r "
                     + "where r.LastUpdate>:dLastUpdate "
                     + "and r.Type=:dType "
                     + "and not exists (" +
                    "select 1 from ReceiptDescription rd " +
                    "where r.PosId=rd.PosId and r.ReceiptId=rd.ReceiptId " +
                    "and rd.DescType=:dDescType " +
                    "and rd.Description=:dDescription) order by r.LastUpdate";    
                
                java.util.ArrayList lParams = NamedQueryParams.newParams();
                lParams.add(NamedQueryParams.param("dLastUpdate", dLastUpdateIn));
                lParams.add(NamedQueryParams.param("dType", 20));
                lParams.add(NamedQueryParams.param("dDescType", 53));
                lParams.add(NamedQueryParams.param("dDescription", Integer.toString(posKey)));
                
                rc = NamedQueryParams.query(srcConn, lMultiRemoteReceiptQueryDef, lParams, (QueryOptions)null, closeConnection);
            } catch (Throwable ex) {
                ex.printStackTrace();
                throw new PosPremiumException("[PosPremium:SynchronizeDoc:synchronizeFrozenReceiptToLocalDb]Blad przy odczycie z UdrStruct ", ex);
            }
            if (rc != null) {
                try {
                    while (rc.hasNext()) {
                        DataRecord row = rc.nextRecord();
                        int lPosNumber = RecordUtils.toInt(row.getInt("PosId"));
                        int lReceiptNumber = RecordUtils.toInt(row.getInt("ReceiptId"));
                        
                        // A receipt can have a type-53 description with another value, because the
                        // query excludes only this POS's value. In that case no stamp is written
                        // and the receipt is still applied.
                        if(Pos72ReceiptDescription.load(srcConn, lPosNumber, lReceiptNumber, 53, false) == null) {
                            // wygeneruj opis zamrozenia
                            Pos72ReceiptDescription lPos7Description = new Pos72ReceiptDescription();
                            lPos7Description.setPosId(java.lang.Integer.valueOf(lPosNumber));
                            lPos7Description.setReceiptId(java.lang.Integer.valueOf(lReceiptNumber));
                            lPos7Description.setType(java.lang.Integer.valueOf(53));
                            // The stamp's value is the row's own PosId, not the POS key that the
                            // query compares with.
                            lPos7Description.setValue(Integer.toString(lPosNumber));
                            
                            // The stamp is written in its own source transaction. The description
                            // is checked again inside that transaction, so a stamp that appeared
                            // since the first check is not inserted twice.
                            beginTransaction(srcConn);
                            if(Pos72ReceiptDescription.load(srcConn, lPosNumber, lReceiptNumber, 53, false) == null)
                                lPos7Description.insert(srcConn, "", false, null);

                            commitTransaction(srcConn);
                        }

                        // Each receipt commits separately in the destination, and documentCount
                        // counts only committed receipts.
                        beginTransaction(destConn);
                        receiptSync.applyRow(srcConn, destConn, row, syncOptions, lReadMode, false);
                        
                        documentCount++;
                        commitTransaction(destConn);
                        
                        // Progress is logged at 100, 200, 300 and so on, and only when a logger
                        // was given.
                        if(documentCount % 100 == 0 && logger != null) {
                            logger.log(Level.INFO, "   Import Zamrozen = " + Integer.toString(documentCount));
                        }
                    } 
                    rc.close();
                    // The mark is set to the source time captured at the start, not to the newest
                    // LastUpdate, and it is written even when no rows came back.
                    receiptSync.writeLastUpdate(localTime, destConn, "RemoteReceipt", lReadMode);
                    // pobieram odswiezony czas
                    DatePeriod refreshTime = pl.com.galnolix.pos72db.TableInfo.getLastUpdate(destConn, "RemoteReceipt", lReadMode);
                    if(logger != null) {
                        // A log line is written if the stored mark differs from localTime by more
                        // than 10000 ms, or if the local clock and localTime differ by more than
                        // 1000 s. For example, a stored mark 12 s away from localTime is logged.
                        if(Math.abs(refreshTime.toDate().getTime() - localTime.toDate().getTime()) > 10000 
                                || Math.abs(DateUtils.now().toDate().getTime() - localTime.toDate().getTime()) / 1000 > 1000)
                            logger.log(Level.INFO, "Zapis RemoteReceipt=" + localTime.toString() + " RemoteReceiptDb="+refreshTime.toString());
                    }
                    
                } catch (Throwable ex) {
                    // sprawdzamy czy transakcja nie jest otwarta a jesli jest to ja zamykamy
                    if (destConn.isInTransaction())
                        rollbackTransaction(destConn);
                    // Both sides are rolled back if open, because a failure can happen while the
                    // source stamp transaction is open.
                    if(srcConn.isInTransaction())
                        rollbackTransaction(srcConn);
                    ex.printStackTrace();
                    throw new PosPremiumException("[PosPremium:SynchronizeDoc:synchronizeFrozenReceiptToLocalDb]: " + ex.getMessage(), ex);
                } 
            }
        } catch(Throwable ex) {
            // Every failure, including the PosPremiumException thrown just above, is wrapped
            // again, so the message carries the prefix twice.
            throw new PosPremiumException("[PosPremium:SynchronizeDoc:synchronizeFrozenReceiptToLocalDb]: " + ex.getMessage(), ex);
        } finally {
            if (closeConnection) {
                srcConn.close();
                destConn.close();
            } 
        }
        return(documentCount);
    }

    /**
     * Runs the fiscal-report pass as a single destination transaction. It saves the newest
     * LastUpdate back to the source after the commit, and does not replay the notes.
     */
    public static void synchronizeFiscalReport(DbConnection3 srcConn, DbConnection3 destConn, ReceiptType allReceiptTypes, IdentifierFactory syncOptions, boolean syncRemoteReceipt, boolean syncTotalToMergeDocument, boolean closeConnection) throws PosPremiumException {
        syncFlagA = syncRemoteReceipt;
        syncFlagB = syncTotalToMergeDocument;
        boolean lReadMode = false;
        try {
            DatePeriod dLastUpdateIn = null;
            RecordCursor rc = null;
            try {
                rc = fiscalReportSync.selectChangedRows(srcConn, "FiscalReport", syncOptions, lReadMode);
            } catch (DbException ex) {
                throw new PosPremiumException("[PosPremium:SynchronizeDoc:synchronize]Blad przy odczycie z UdrStruct ", ex);
            } 
            if (rc != null) {
                try {
                    beginTransaction(destConn);
                    while (rc.hasNext()) {
                        DataRecord row = rc.nextRecord();
                        // All rows share the transaction opened above, so any failure undoes the
                        // whole batch.
                        fiscalReportSync.applyRow(srcConn, destConn, row, syncOptions, lReadMode, false);
                        DatePeriod lCurrLastPeroid = DateUtils.fromDate(row.getDate("LastUpdate"));
                        if (dLastUpdateIn != null && dLastUpdateIn.compareTo(lCurrLastPeroid) >= 0)
                            continue; 
                        dLastUpdateIn = lCurrLastPeroid;
                    } 
                    rc.close();
                    commitTransaction(destConn);
                    if (dLastUpdateIn != null)
                        fiscalReportSync.writeLastUpdate(dLastUpdateIn, srcConn, "FiscalReport", lReadMode); 
                } catch (RecordException ex) {
                    // Record and database errors roll back the batch. Other unchecked exceptions
                    // are not caught here and reach the caller as they are, after the finally
                    // block runs.
                    rollbackTransaction(destConn);
                    ex.printStackTrace();
                    throw new PosPremiumException("[PosPremium:SynchronizeDoc:synchronizeFiscalReport]Blad przy odczycie z UdrStruct ", ex);
                } catch (ConfigException ex) {
                    // ConfigException is rethrown without a rollback.
                    ex.printStackTrace();
                    throw new PosPremiumException("[PosPremium:SynchronizeDoc:synchronizeFiscalReport]Blad zwiazany z obsluga tranzakcji na bazie ", ex);
                } catch (DatabaseException ex) {
                    rollbackTransaction(destConn);
                    throw new PosPremiumException("[PosPremium:SynchronizeDoc:synchronizeFiscalReport]Blad zwiazany z obsluga bazy ", ex);
                } 
            } 
        } finally {
            if (closeConnection) {
                srcConn.close();
                destConn.close();
            } 
        } 
    }

    /**
     * Replays one LastUpdateNotes entry for a table keyed by numbers. The note's UpdateValue is
     * split on semicolons and paired, in order, with the handler's key columns. The source row is
     * then read and copied to the destination.
     */
    static void synchronizeRowByUpdate(DbConnection3 srcConn, DbConnection3 destConn, String aTableName, DataRecord notes, TableSyncBase aSync, IdentifierFactory syncOptions, boolean lReadMode) throws PosPremiumException {
        String keyValues = notes.getString("UpdateValue").toUpperCase();
        String[] keys = Paths.split(keyValues, ";");
        DataMap lKeys = new DataMap();
        String[] multiKeys = aSync.getKeys();
        // Values are paired by position. With keys {A, B} and UpdateValue "5;9", A=5 and B=9.
        // Fewer values than keys throws ArrayIndexOutOfBoundsException, and a non-numeric value
        // throws NumberFormatException.
        for (int iPos = 0; iPos < multiKeys.length; iPos++) 
            lKeys.put(multiKeys[iPos], new BigDecimal(keys[iPos])); 
        
        RecordCursor rc = SynchronizeRow.readRowList(srcConn, aTableName, lKeys, syncOptions, false);
        if (rc.hasNext()) {
            DataRecord row = rc.nextRecord();
            // The note is deleted only when saveRow accepts the row. Otherwise it stays in
            // LastUpdateNotes and is tried again on the next replay.
            if (aSync.saveRow(destConn, row, syncOptions, false)) {
                // insertRow runs before applyRow. For ReceiptOperatorSync, insertRow deletes the
                // existing destination row, so the pair replaces it.
                aSync.insertRow(destConn, lKeys, syncOptions, false);
                aSync.applyRow(srcConn, destConn, row, syncOptions, false);
                deleteLastUpdateNote(srcConn, notes, syncOptions, false);
            } 
        } else {
            // If the source row no longer exists, the note is dropped without touching the
            // destination.
            deleteLastUpdateNote(srcConn, notes, syncOptions, false);
        } 
        rc.close();
    }

    /**
     * Replays a shift note. UpdateValue "4;17:2" gives OperatorId=4 and ShiftId=17, because
     * anything after a colon in the second part is ignored. The row is upserted through
     * shiftOfflineSync.
     */
    static void synchronizeShiftNotes(DbConnection3 srcConn, DbConnection3 destConn, String aTableName, DataRecord notes, SimpleTableSync aSync, IdentifierFactory syncOptions, boolean lReadMode) throws PosPremiumException {
        String keyValues = notes.getString("UpdateValue").toUpperCase();
        String[] keys = Paths.split(keyValues, ";");
        String shiftId = keys[1];
        if (keys[1].contains(":"))
            shiftId = Paths.split(keys[1], ":")[0]; 
        
        DataMap lKeys = new DataMap();
        lKeys.put("OperatorId", new BigDecimal(keys[0]));
        lKeys.put("ShiftId", new BigDecimal(shiftId));
        
        RecordCursor rc = SynchronizeRow.readRowList(srcConn, aTableName, lKeys, syncOptions, false);

        if (rc.hasNext()) {
            DataRecord row = rc.nextRecord();
            // The upsert has no saveRow gate, so the note is deleted from the source whenever the
            // row was found.
            shiftOfflineSync.upsertRecord(destConn, row, syncOptions, false);
            shiftOfflineSync.deleteRow(srcConn, "LastUpdateNotes", notes, syncOptions, false);
        } else {
            shiftOfflineSync.deleteRow(srcConn, "LastUpdateNotes", notes, syncOptions, false);
        }
        rc.close();
    }

    /**
     * Replays a session note. UpdateValue "4;17:2;9" gives OperatorId=4, ShiftId=17 and
     * SessionId=9. The first part must be followed by at least two more, or indexing fails.
     */
    static void synchronizeSessionNotes(DbConnection3 srcConn, DbConnection3 destConn, String aTableName, DataRecord notes, TableSyncBase aSync, IdentifierFactory syncOptions, boolean lReadMode) throws PosPremiumException {
        String keyValues = notes.getString("UpdateValue").toUpperCase();
        String[] keys = Paths.split(keyValues, ";");
        String shiftId = keys[1];
        if (keys[1].contains(":"))
            shiftId = Paths.split(keys[1], ":")[0]; 
        DataMap lKeys = new DataMap();
        lKeys.put("OperatorId", new BigDecimal(keys[0]));
        lKeys.put("ShiftId", new BigDecimal(shiftId));
        lKeys.put("SessionId", new BigDecimal(keys[2]));

        RecordCursor rc = SynchronizeRow.readRowList(srcConn, aTableName, lKeys, syncOptions, false);
        if (rc.hasNext()) {
            DataRecord row = rc.nextRecord();
            // The destination row is deleted before saveRow is checked. If saveRow then refuses,
            // the row stays deleted and the note remains.
            aSync.deleteRow(destConn, aTableName, lKeys, syncOptions, false);
            if (sessionOfflineSync.saveRow(destConn, lKeys, syncOptions, false)) {
                sessionOfflineSync.applyRow(srcConn, destConn, row, syncOptions, false);
                sessionOfflineSync.deleteRow(srcConn, "LastUpdateNotes", notes, syncOptions, false);
            } 
        } else {
            shiftOfflineSync.deleteRow(srcConn, "LastUpdateNotes", notes, syncOptions, false);
        } 
        rc.close();
    }

    /**
     * Reads every row of LastUpdateNotes from the source and dispatches each note by its
     * upper-cased UpdateName. Each note is handled in its own destination transaction. Note
     * deletions go through the source connection, outside that transaction.
     */
    static void synchronizeLastUpdateNotes(DbConnection3 srcConn, DbConnection3 destConn, IdentifierFactory syncOptions, boolean lReadMode) throws PosPremiumException {
        String lSqlSelect = "SELECT * FROM LastUpdateNotes ";
        try {
            RecordCursor rc = DbConnectionFactory.query(srcConn, lSqlSelect, DbConnectionFactory.newParams(), (QueryOptions)null, lReadMode);
            while (rc.hasNext()) {
                // The transaction is opened before the note is read, so even a note whose name
                // matches nothing gets an empty begin/commit and stays in the table.
                beginTransaction(destConn);
                DataRecord notes = rc.nextRecord();
                String tableName = notes.getString("UpdateName").toUpperCase();
                String keyValues = notes.getString("UpdateValue").toUpperCase();
                // The comparisons are exact, so at most one branch runs per note. These branches
                // pass the upper-cased name as the table to read.
                if (tableName.equals("Receipt".toUpperCase()))
                    synchronizeRowByUpdate(srcConn, destConn, tableName, notes, receiptSync, syncOptions, false); 
                if (tableName.equals("ReceiptPayment".toUpperCase()))
                    synchronizeRowByUpdate(srcConn, destConn, tableName, notes, receiptPaymentSync, syncOptions, false); 
                if (tableName.equals("ReceiptCurrency".toUpperCase()))
                    synchronizeRowByUpdate(srcConn, destConn, tableName, notes, receiptCurrencySync, syncOptions, false); 
                if (tableName.equals("ReceiptPaymentBon".toUpperCase()))
                    synchronizeRowByUpdate(srcConn, destConn, tableName, notes, receiptPaymentBonSync, syncOptions, false); 
                if (tableName.equals("AddReceiptOperator".toUpperCase()))
                    synchronizeRowByUpdate(srcConn, destConn, tableName, notes, addReceiptOperatorSync, syncOptions, false); 
                if (tableName.equals("ReceiptToReceipt".toUpperCase()))
                    synchronizeRowByUpdate(srcConn, destConn, tableName, notes, receiptToReceiptSync, syncOptions, false); 
                if (tableName.equals("ReceiptItem".toUpperCase()))
                    synchronizeRowByUpdate(srcConn, destConn, tableName, notes, receiptItemSync, syncOptions, false); 
                // Shift and session notes read from OperatorShift and OperatorSession, not from
                // the table named in the note.
                if (tableName.equals("ShiftOffline".toUpperCase()))
                    synchronizeShiftNotes(srcConn, destConn, "OperatorShift", notes, shiftOfflineSync, syncOptions, false); 
                if (tableName.equals("SessionOffline".toUpperCase()))
                    synchronizeSessionNotes(srcConn, destConn, "OperatorSession", notes, sessionOfflineSync, syncOptions, false); 
                if (tableName.equals("SessionEvent".toUpperCase()))
                    synchronizeRowByUpdate(srcConn, destConn, tableName, notes, sessionEventSync, syncOptions, false); 
                if (tableName.equals("FiscalReport".toUpperCase()))
                    synchronizeRowByUpdate(srcConn, destConn, tableName, notes, fiscalReportSync, syncOptions, false); 
                commitTransaction(destConn);
            } 
            rc.close();
        } catch (DbException ex) {
            // Read errors roll back the current note's transaction. The notes handled before it
            // stay committed.
            rollbackTransaction(destConn);
            throw new PosPremiumException("[PosPremium:SynchronizeRow:readFromLastUpdateNotes] Blad przy odczycie z bazy ", ex);
        } catch (RecordException ex) {
            rollbackTransaction(destConn);
            throw new PosPremiumException("[PosPremium:SynchronizeRow:readFromLastUpdateNotes] Blad przy odczycie z UdrStruct ", ex);
        } catch (ConfigException ex) {
            // ConfigException is raised by beginTransaction and is rethrown without a rollback.
            throw new PosPremiumException("[PosPremium:SynchronizeRow:readFromLastUpdateNotes] Blad przy obsludze transakcji na bazie", ex);
        } 
    }

    /**
     * Copies one receipt, found by receiptRef, from the source to the destination, with no
     * transaction handling here. syncFlagB is forced to true for the copy when syncRemoteReceipt
     * is set.
     */
    public static void synchronizeReceiptRow(DbConnection3 srcConn, DbConnection3 destConn, ProductRef2 receiptRef, String aTableName, IdentifierFactory syncOptions, boolean syncRemoteReceipt, boolean syncRemoteDocument) throws PosPremiumException, DbException, RecordException {
        // The previous flag is kept so the finally block can restore it, even if findReceipt or
        // applyRow throws.
        boolean oldSyncFlagB = syncFlagB;
        try {
            DataRecord query = receiptSync.findReceipt(srcConn, receiptRef, syncOptions, false);
            if (syncRemoteReceipt)
                syncFlagB = true; 
            receiptSync.applyRow(srcConn, destConn, query, syncOptions, false, false);
        } finally {
            syncFlagB = oldSyncFlagB;
        } 
    }

    /**
     * Same pattern as synchronizeReceiptRow, for a single fiscal report.
     */
    public static void synchronizeFiscalRow(DbConnection3 srcConn, DbConnection3 destConn, ProductRef2 receiptRef, String aTableName, IdentifierFactory syncOptions, boolean syncRemoteReceipt, boolean syncRemoteDocument) throws PosPremiumException, DbException, RecordException {
        boolean oldSyncFlagB = syncFlagB;
        try {
            DataRecord query = fiscalReportSync.findFiscalReport(srcConn, receiptRef, syncOptions, false);
            if (syncRemoteReceipt)
                syncFlagB = true; 
            fiscalReportSync.applyRow(srcConn, destConn, query, syncOptions, false, false);
        } finally {
            syncFlagB = oldSyncFlagB;
        } 
    }

    /**
     * Same pattern for a single session event, through sessionEventSync.
     */
    public static void synchronizeEventRow(DbConnection3 srcConn, DbConnection3 destConn, ProductRef2 receiptRef, String aTableName, IdentifierFactory syncOptions, boolean syncRemoteReceipt, boolean syncRemoteDocument) throws PosPremiumException, DbException, RecordException {
        boolean oldSyncFlagB = syncFlagB;
        try {
            DataRecord query = sessionEventSync.findSessionEvent(srcConn, receiptRef, syncOptions, false);
            if (syncRemoteReceipt)
                syncFlagB = true; 
            sessionEventSync.applyRow(srcConn, destConn, query, syncOptions, false);
        } finally {
            syncFlagB = oldSyncFlagB;
        } 
    }

    /**
     * Deletes the note by matching every non-null field of the note record. For a note with
     * UpdateName and UpdateValue set, the SQL becomes "DELETE FROM LastUpdateNotes WHERE
     * UpdateName =? AND UpdateValue =?".
     */
    private static void deleteLastUpdateNote(DbConnection3 conn, DataRecord keys, IdentifierFactory syncOptions, boolean lReadMode) throws PosPremiumException {
        ArrayList params = new ArrayList();
        String sqlCmd = "DELETE FROM LastUpdateNotes WHERE ";
        boolean first = true;
        int lIndex = 1;
        Iterator<DocumentField> lFields = keys.fieldIterator();
        while (lFields.hasNext()) {
            DocumentField field = lFields.next();
            if (field.getValue() != null) {
                if (!first) {
                    sqlCmd = sqlCmd + " AND ";
                } else {
                    first = false;
                } 
                sqlCmd = sqlCmd + field.getName() + " =?";
                // Parameter positions start at 1 and rise only for fields that were used, so they
                // stay aligned with the placeholders.
                params = SynchronizeRow.addParamFromField(params, field, lIndex, syncOptions);
                lIndex++;
            } 
        } 
        try {
            DbConnectionFactory.execute(conn, sqlCmd, params, "", lReadMode);
        } catch (DbException ex) {
            throw new PosPremiumException("[PosPremium:SynchronizeRow:deleteRow] Blad przy usuwaniu danych z bazy ", ex);
        } 
    }


    /**
     * Both connection exception types are turned into ConfigException, which callers treat as a
     * transaction-handling failure.
     */
    private static void beginTransaction(DbConnection3 aConnection) throws ConfigException {
        try {
            aConnection.beginTransaction();
        } catch (ConnectionException connectionException) {
            throw new ConfigException(connectionException.getMessage(), connectionException);
        } catch (ConnectionException2 connectionException) {
            throw new ConfigException(connectionException.getMessage(), connectionException);
        } 
    }

    /**
     * A failed commit is rethrown unchecked, so the caller stops before counters and marks
     * advance.
     */
    private static void commitTransaction(DbConnection3 aConnection) {
        try {
            aConnection.commit();
        } catch (SQLException sQLException) {
            throw new DbCommitException(sQLException.getMessage(), sQLException);
        } catch (ConnectionException2 connectionException) {
            throw new DbCommitException(connectionException.getMessage(), connectionException);
        } 
    }

    /**
     * Rollback errors are only printed and never thrown, so the caller's original exception is the
     * one that propagates.
     */
    private static void rollbackTransaction(DbConnection3 aConnection) {
        try {
            aConnection.rollback();
        } catch (SQLException sQLException) {
            sQLException.printStackTrace();
        } catch (ConnectionException2 connectionException) {
            connectionException.printStackTrace();
        } 
    }
}
