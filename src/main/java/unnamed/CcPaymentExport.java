/*
 * Copies CCPayment rows, the lowest level of a cashier clearing, to the target database. saveRow
 * checks for the parent CCCurrency row and the PaymentForm in the target. applyRow writes the row
 * through syncRow, and insertRow forwards to deleteRow on CCPayment.
 */
package unnamed;

class CcPaymentExport extends TableSyncBase {

    CcPaymentExport() {
        // Five key columns: the payment form plus the four fields that identify its CCCurrency
        // parent.
        super(new String[]{"PaymentFormId", "CurrencyId", "CCId", "OperatorIdId", "ShiftId"});
        insertNew = false;
    }

    @Override
    boolean saveRow(DbConnection3 targetConn, DataRecord sourceRow, IdentifierFactory syncOptions, boolean closeConn) throws PosPremiumException {
        try {
            boolean Result = true;
            // Sprawdzanie czy elementy nadrzędne istnieją
// <editor-fold defaultstate="collapsed" desc=" CCCurrency ">
            String[] srcKeys = new String[]{"CurrencyId", "CCId", "OperatorIdId", "ShiftId"};
            // The same names are used on both sides, so each value is matched to the column of the
            // same name in CCCurrency.
            String[] dstKeys = new String[]{"CurrencyId", "CCId", "OperatorIdId", "ShiftId"};
            if (isExistKeysAndNotEmpty(sourceRow, srcKeys)) {
                if (!existsByKeys(targetConn, "CCCurrency", sourceRow, srcKeys, dstKeys, syncOptions, false)) {
                    Result = false;
                }
            }
// </editor-fold>
            // Sprawdzanie czy istnieją PaymentForm
// <editor-fold defaultstate="collapsed" desc=" PaymentForm ">
            String[] srcKeys2 = new String[]{"PaymentFormId"};
            String[] dstKeys2 = new String[]{"PaymentFormId"};
            // A row without a non-empty PaymentFormId skips this check and can still pass.
            if (isExistKeysAndNotEmpty(sourceRow, srcKeys2)) {
                if (!existsByKeys(targetConn, "PaymentForm", sourceRow, srcKeys2, dstKeys2, syncOptions, false)) {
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
        syncRow(sourceConn, targetConn, "CCPayment", sourceRow, syncOptions, DocSynchronizer.syncFlagB, closeConn);
    }

    @Override
    public void insertRow(DbConnection3 targetConn, DataRecord sourceRow, IdentifierFactory syncOptions, boolean closeConn) throws PosPremiumException {
        deleteRow(targetConn, "CCPayment", sourceRow, syncOptions, closeConn);
    }

    @Override
    void loadRows(DbConnection3 targetConn, IdentifierFactory syncOptions, boolean closeConn) {
        // Nothing is reloaded here; the connection is only closed when closeConn is set.
        if (closeConn) {
            targetConn.close();
        }
    }
}
