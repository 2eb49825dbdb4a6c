/*
 * Copies one CCCurrency row of a cashier clearing and then each CCPayment row under it to the
 * target. saveRow checks that the parent CashierClearing and Currency rows exist. applyRow writes
 * the currency row through syncRow and, only when that returns true, passes every matching payment
 * to DocSynchronizer.ccPaymentSync. insertRow hands the row to that same payment synchronizer
 * before calling deleteRow for the currency row, so children are handled ahead of their parent.
 */
package unnamed;

class CcCurrencyExport extends TableSyncBase {

    CcCurrencyExport() {
        super(new String[]{"CurrencyId", "CCId", "OperatorId", "ShiftId"});
        insertNew = false;
    }

    @Override
    boolean saveRow(DbConnection3 targetConn, DataRecord sourceRow, IdentifierFactory syncOptions, boolean closeConn) throws PosPremiumException {
        try {
            boolean Result = true;
            // Sprawdzanie czy elementy nadrzędne istnieją
            // Sprawdzanie czy istnieje nagłówek CashierClearing
// <editor-fold defaultstate="collapsed" desc=" CashierClearing ">
            String[] srcKeys = new String[]{"CCId", "OperatorId", "ShiftId"};
            // CCCurrency calls the operator OperatorId while CashierClearing calls it CashierId;
            // each source field is matched to the destination name at the same position.
            String[] dstKeys = new String[]{"CCId", "CashierId", "ShiftId"};
            if (isExistKeysAndNotEmpty(sourceRow, srcKeys)) {
                if (!existsByKeys(targetConn, "CashierClearing", sourceRow, srcKeys, dstKeys, syncOptions, false)) {
                    Result = false;
                }
            }
// </editor-fold>
            // Sprawdzanie czy istnieje Currency
// <editor-fold defaultstate="collapsed" desc=" Currency ">
            String[] srcKeys2 = new String[]{"CurrencyId"};
            String[] dstKeys2 = new String[]{"CurrencyId"};
            if (isExistKeysAndNotEmpty(sourceRow, srcKeys)) {
                if (!existsByKeys(targetConn, "Currency", sourceRow, srcKeys2, dstKeys2, syncOptions, false)) {
                    Result = false;
                }
            }
// </editor-fold>
            return Result;
        } finally {
            if (closeConn) {
                targetConn.close();
            }
        }
    }

    @Override
    public void applyRow(DbConnection3 sourceConn, DbConnection3 targetConn, DataRecord sourceRow, IdentifierFactory syncOptions, boolean closeConn) throws PosPremiumException {

        try {
            // syncRow's result gates the payment copy: when it returns false, no CCPayment row is
            // read.
            if (this.syncRow(sourceConn, targetConn, "CCCurrency", sourceRow, syncOptions, DocSynchronizer.syncFlagB, false)) {
                try {
                    // All four key fields of the currency row, which CCPayment also carries,
                    // select its payments.
                    DataMap keyRowMap = new DataMap();
                    keyRowMap.put("CCId", sourceRow.getDecimal("CCId"));
                    keyRowMap.put("OperatorId", sourceRow.getDecimal("OperatorId"));
                    keyRowMap.put("ShiftId", sourceRow.getDecimal("ShiftId"));
                    keyRowMap.put("CurrencyId", sourceRow.getDecimal("CurrencyId"));
                    RecordCursor detailCursor = SynchronizeRow.readRowList(sourceConn, "CCPayment", keyRowMap, syncOptions, false);

                    while (detailCursor.next()) {

                        DataRecord CCPaymentRow = detailCursor.getRecord();
                        DocSynchronizer.ccPaymentSync.applyRow(sourceConn, targetConn, CCPaymentRow, syncOptions, false);
                    }
                    detailCursor.close();
                    // loadRows only closes a connection, so with closeConn false it does nothing
                    // here.
                    loadRows(sourceConn, syncOptions, false);
                } catch (RecordException re) {
                    throw new PosPremiumException("[PosPremium:CCCurrency:copy] Jakis blad z odczytem z UdrStruct ", re);
                }
            }
        } finally {
            if (closeConn) {
                targetConn.close();
            }
        }
    }

    @Override
    public void insertRow(DbConnection3 targetConn, DataRecord sourceRow, IdentifierFactory syncOptions, boolean closeConn) throws PosPremiumException {
        DocSynchronizer.ccPaymentSync.insertRow(targetConn, sourceRow, syncOptions, false);
        super.deleteRow(targetConn, "CCCurrency", sourceRow, syncOptions, closeConn);
    }

    @Override
    void loadRows(DbConnection3 targetConn, IdentifierFactory syncOptions, boolean closeConn) {
        // There is no sequence to update for this table; the method only closes the connection
        // when asked.
        if (closeConn) {
            targetConn.close();
        }
    }
}
