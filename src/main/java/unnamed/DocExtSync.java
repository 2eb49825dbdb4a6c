/*
 * Copies DocExt rows, keyed by ReceiptId and PosId, to the target database. saveRow reports false
 * when the target has no Receipt with the same pair. applyRow writes the row through syncRow, and
 * insertRow forwards to deleteRow on DocExt.
 */
package unnamed;

class DocExtSync extends TableSyncBase {

    DocExtSync() {
        super(new String[]{"ReceiptId", "PosId"});
        insertNew = false;
    }

    @Override
    boolean saveRow(DbConnection3 targetConn, DataRecord sourceRow, IdentifierFactory syncOptions, boolean closeConn) throws PosPremiumException {
        try {
            boolean Result = true;
            // Sprawdzanie czy nagłówek dokumentu istnieje
// <editor-fold defaultstate="collapsed" desc=" Receipt ">
            String[] srcKeys = new String[]{"ReceiptId", "PosId"};
            String[] dstKeys = new String[]{"ReceiptId", "PosId"};
            // The check runs only when both key fields are present and not empty; otherwise the
            // row passes.
            if (isExistKeysAndNotEmpty(sourceRow, srcKeys)) {
                if (!existsByKeys(targetConn, "Receipt", sourceRow, srcKeys, dstKeys, syncOptions, false)) {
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
        // closeConn is passed on to syncRow unchanged, together with DocSynchronizer.syncFlagB.
        syncRow(sourceConn, targetConn, "DocExt", sourceRow, syncOptions, DocSynchronizer.syncFlagB, closeConn);
    }

    @Override
    public void insertRow(DbConnection3 targetConn, DataRecord sourceRow, IdentifierFactory syncOptions, boolean closeConn) throws PosPremiumException {
        deleteRow(targetConn, "DocExt", sourceRow, syncOptions, closeConn);
    }

    @Override
    void loadRows(DbConnection3 targetConn, IdentifierFactory syncOptions, boolean closeConn) {
        // No sequence is reloaded for DocExt; the connection is only closed when closeConn is set.
        if (closeConn) {
            targetConn.close();
        }
    }
}
