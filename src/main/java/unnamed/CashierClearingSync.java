/*
 * Copies cashier clearing headers and the rows under them from a source database to a target one.
 * selectChangedRows picks rows changed since the table's last recorded update. saveRow reports
 * whether the parent OperatorShift and Operator rows exist in the target. applyRow first makes
 * sure the OperatorShift exists, then writes the CashierClearing row, then passes each CCCurrency
 * detail to DocSynchronizer.ccCurrencySync and replaces the CcDescription rows. The source calls
 * the operator column CashierId while OperatorShift and CCCurrency call it OperatorId, so keys are
 * rebuilt under each table's names.
 */
package unnamed;

import java.math.BigDecimal;

import pl.com.galnolix.pos72db.CcDescription;
import pl.com.galnolix.pos72db.ClearingJob;
import pl.com.galnolix.pos72db.TableInfo;

class CashierClearingSync extends TableSynchronizer {

    @Override
    public RecordCursor selectChangedRows(DbConnection3 sourceConn, String tablename, IdentifierFactory syncOptions, boolean closeConn) throws DbException {
        // The date from TableInfo.getLastUpdate becomes the single ? parameter, so only rows
        // updated strictly after it come back, and rows whose IsActive is 0 never do.
        DatePeriod datePeriod = TableInfo.getLastUpdate(sourceConn, tablename, false);
        String sql = "SELECT * FROM " + tablename + " WHERE LastUpdate > ? AND IsActive<>0 ";
        return DbConnectionFactory.query(sourceConn, sql, DbConnectionFactory.dateParams(datePeriod), null, closeConn);
    }

    /**
     * The three key columns identify one clearing: a CCId within one cashier's shift.
     */
    CashierClearingSync() {
        super(new String[]{"CCId", "CashierId", "ShiftId"}, true);
        rowIndex = -1;
    }

    /**
     * Returns false when a parent row is missing in the target; a missing field or a null value
     * skips that check and leaves the result true. targetConn is closed at the end only when
     * closeConn is set.
     */
    @Override
    boolean saveRow(DbConnection3 targetConn, DataRecord sourceRow, IdentifierFactory syncOptions, boolean closeConn) throws PosPremiumException {
        try {
            boolean Result = true;
            // Sprawdzanie czy istnieje CashierShift dla danego operatora

            try {
                // Sprawdzić czy wartości się nie nulują
                if ((sourceRow.hasField("CashierId") && sourceRow.hasField("ShiftId"))) {
                    // CashierId is looked up in OperatorShift under the name OperatorId, and the
                    // check runs only when both values are non-null.
                    BigDecimal OperatorId = sourceRow.getDecimal("CashierId");
                    BigDecimal ShiftId = sourceRow.getDecimal("ShiftId");
                    // Sprawdzanie czy wartości nie są nullem
                    if (OperatorId != null && ShiftId != null) {
                        DataMap keyRow = new DataMap();
                        keyRow.put("OperatorId", OperatorId);
                        keyRow.put("ShiftId", ShiftId);
                        if (!existsRow(targetConn, "OperatorShift", keyRow, syncOptions, false)) {
                            Result = false;
                        }
                    }

                }
            } catch (RecordException ex) {
                // A RecordException only prints a message; the Operator check below still runs and
                // Result keeps its value.
                ex.printStackTrace();
                System.out.println("Cos nie tak wiec opuszczam to pole");
            }

            // Sprawdzanie czy istnieje operator
            try {
                // Sprawdzić czy wartości się nie nulują
                if ((sourceRow.hasField("OperatorId"))) {
                    // Reads a separate OperatorId field, so a row that has only CashierId gets no
                    // Operator check.
                    BigDecimal OperatorId = sourceRow.getDecimal("OperatorId");

                    // Sprawdzanie czy wartości nie są nullem
                    if (OperatorId != null) {
                        DataMap keyRow = new DataMap();
                        keyRow.put("OperatorId", OperatorId);
                        if (!existsRow(targetConn, "Operator", keyRow, syncOptions, false)) {
                            Result = false;
                        }
                    }

                }
            } catch (RecordException ex) {
                System.out.println("Cos nie tak wiec opuszczam to pole");
            }
            return Result;
        } finally {
            if (closeConn) {
                targetConn.close();
            }
        }

    }

    /**
     * Metoda przenosząca OperatorShift
     *
     * @param sourceConn
     * @param targetConn
     * @param sourceRow
     * @throws PosPremiumException
     */
    private void copyOperatorShift(DbConnection3 sourceConn, DbConnection3 targetConn, DataRecord sourceRow, IdentifierFactory syncOptions) throws PosPremiumException {
        // When the target has no OperatorShift for this CashierId and ShiftId, the whole clearing
        // job is loaded from the source by those two ids and saved to the target; an existing one
        // is left as it is. Both error kinds are rethrown as PosPremiumException with the same
        // message.
        try {
            // Sprawdzić czy wartości się nie nulują
            if ((sourceRow.hasField("CashierId") && sourceRow.hasField("ShiftId"))) {
                BigDecimal OperatorId = sourceRow.getDecimal("CashierId");
                BigDecimal ShiftId = sourceRow.getDecimal("ShiftId");
                // Sprawdzanie czy wartości nie są nullem
                if (OperatorId != null && ShiftId != null) {
                    DataMap keyRow = new DataMap();
                    keyRow.put("OperatorId", OperatorId);
                    keyRow.put("ShiftId", ShiftId);

                    // Wylicz i sprawdz czy nagłówek istnieje
                    if (!existsRow(targetConn, "OperatorShift", keyRow, syncOptions, false)) {
                        ClearingJob job = new ClearingJob();
                        job.load(sourceConn, OperatorId.intValue(), ShiftId.intValue(), false);
                        job.save(true, targetConn, false);
                    }
                }
            }
        } catch (RecordException ex) {
            throw new PosPremiumException(ex.getMessage(), ex);
        } catch (DbException ex) {
            throw new PosPremiumException(ex.getMessage(), ex);
        }
    }

    @Override
    public void applyRow(DbConnection3 sourceConn, DbConnection3 targetConn, DataRecord sourceRow, IdentifierFactory syncOptions, boolean closeConn, boolean repairPremissions) throws PosPremiumException {
        // An existing target header is skipped entirely unless DocSynchronizer.syncFlagC is set.
        try {
            try {
                // Key of the header in CashierClearing, under the source's own column names.
                DataMap keyRowMap = new DataMap();
                keyRowMap.put("CCId", sourceRow.getDecimal("CCId"));
                keyRowMap.put("CashierId", sourceRow.getDecimal("CashierId"));
                keyRowMap.put("ShiftId", sourceRow.getDecimal("ShiftId"));
                if (isExistRow(targetConn, "CashierClearing", keyRowMap, syncOptions, false) && !DocSynchronizer.syncFlagC) {
                    return;
                }
                // The OperatorShift has to exist before the clearing header is written, so it is
                // copied first.
                copyOperatorShift(sourceConn, targetConn, sourceRow, syncOptions);
                this.syncWithParent(sourceConn, targetConn, "CashierClearing", sourceRow, keyRowMap, syncOptions, DocSynchronizer.syncFlagB, false);
                // Same key with CashierId renamed to OperatorId, as CCCurrency names it; it
                // selects the source details and is passed to the target call below.
                DataMap keyRowMap2 = new DataMap();
                keyRowMap2.put("CCId", sourceRow.getDecimal("CCId"));
                keyRowMap2.put("OperatorId", sourceRow.getDecimal("CashierId"));
                keyRowMap2.put("ShiftId", sourceRow.getDecimal("ShiftId"));
                RecordCursor detailCursor = SynchronizeRow.readRowList(sourceConn, "CCCurrency", keyRowMap2, syncOptions, false);
                // Runs before the loop: CcCurrencyExport.insertRow forwards this key to
                // ccPaymentSync.insertRow and then to deleteRow for CCCurrency, ahead of the
                // source details being applied one by one.
                DocSynchronizer.ccCurrencySync.insertRow(targetConn, keyRowMap2, syncOptions, false);
                while (detailCursor.next()) {

                    DataRecord CCCurrencyRow = detailCursor.getRecord();

                    DocSynchronizer.ccCurrencySync.applyRow(sourceConn, targetConn, CCCurrencyRow, syncOptions, false);
                }
                detailCursor.close();
                // <editor-fold defaultstate="collapsed" desc=" CcDescription ">
                CcDescription.deleteByCcCashierShift(targetConn, sourceRow.getDecimal("CCId").intValue(), sourceRow.getDecimal("CashierId").intValue(), sourceRow.getDecimal("ShiftId").intValue());
                // The rows deleted just above for the same CCId, CashierId and ShiftId are
                // replaced by every description the source holds for that triple.
                for (CcDescription ccDesc : CcDescription.findByCcCashierShift(sourceConn, sourceRow.getDecimal("CCId").intValue(), sourceRow.getDecimal("CashierId").intValue(), sourceRow.getDecimal("ShiftId").intValue())) {
                    ccDesc.save(true, targetConn, false);
                }
                // </editor-fold>

                if (targetConn.getDbType() == DbType.POSTGRESQL) {
                    // On PostgreSQL, loadRows updates the sequence behind CCId after the writes
                    // that carried explicit keys.
                    this.loadRows(targetConn, syncOptions, false);
                }

            } catch (DbException re) {
                throw new PosPremiumException("[PosPremium:SynchronizeDoc:copy] Jakis blad z odczytem z UdrStruct ", re);
            } catch (RecordException ex) {
                throw new PosPremiumException("[PosPremium:SynchronizeDoc:copy] Jakis blad z odczytem z UdrStruct ", ex);
            }
        } finally {
            // With closeConn set both connections are closed, also after the early return for an
            // existing header.
            if (closeConn) {
                sourceConn.close();
                targetConn.close();
            }
        }
    }

    @Override
    public void applyRow(DbConnection3 sourceConn, DbConnection3 targetConn, DataRecord sourceRow, IdentifierFactory syncOptions, boolean closeConn) throws PosPremiumException {
        // Delegates with closeConn false so the connections stay open for the steps below; on
        // PostgreSQL loadRows therefore runs once inside that call and once here.
        this.applyRow(sourceConn, targetConn, sourceRow, syncOptions, false, false);
        if (targetConn.getDbType() == DbType.POSTGRESQL) {
            this.loadRows(targetConn, syncOptions, false);
        }
        if (closeConn) {
            targetConn.close();
        }
    }

    @Override
    public void insertRow(DbConnection3 targetConn, DataRecord sourceRow, IdentifierFactory syncOptions, boolean closeConn) throws PosPremiumException {
        // Only forwards to deleteRow on CashierClearing with the same arguments.
        deleteRow(targetConn, "CashierClearing", sourceRow, syncOptions, closeConn);
    }

    @Override
    void loadRows(DbConnection3 targetConn, IdentifierFactory syncOptions, boolean closeConn) throws PosPremiumException {
        // Updates the sequence of the CCId column in CashierClearing.
        updateSequence(targetConn, "CashierClearing", "CCId", syncOptions, closeConn);
    }
    int rowIndex;
}
