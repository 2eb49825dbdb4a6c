/*
 * Copies DocItemExt rows to the target database under the ReceiptId and PosId key. saveRow reports
 * false when the target has no Receipt with those two values. applyRow writes through syncRow with
 * DocSynchronizer.syncFlagB, and insertRow forwards to deleteRow on DocItemExt.
 */
package unnamed;

class DocItemExtSync extends TableSyncBase {

    DocItemExtSync() {
        // The key holds only ReceiptId and PosId, with no column for the item itself.
        super(new String[]{"ReceiptId", "PosId"});
        insertNew = false;
    }

    @Override
    boolean saveRow(DbConnection3 targetConn, DataRecord sourceRow, IdentifierFactory syncOptions, boolean closeConn) throws PosPremiumException {
        try {
            boolean Result = true;
            // Sprawdzanie czy nagłówek paragonu istnieje
// <editor-fold defaultstate="collapsed" desc=" Receipt ">
            String[] srcKeys = new String[]{"ReceiptId", "PosId"};
            String[] dstKeys = new String[]{"ReceiptId", "PosId"};
            // Missing or empty key fields skip the Receipt check and leave the result true.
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
        syncRow(sourceConn, targetConn, "DocItemExt", sourceRow, syncOptions, DocSynchronizer.syncFlagB, closeConn);
    }

    @Override
    public void insertRow(DbConnection3 targetConn, DataRecord sourceRow, IdentifierFactory syncOptions, boolean closeConn) throws PosPremiumException {
        deleteRow(targetConn, "DocItemExt", sourceRow, syncOptions, closeConn);
    }

    @Override
    void loadRows(DbConnection3 targetConn, IdentifierFactory syncOptions, boolean closeConn) {
        // Nothing to reload for DocItemExt; only the connection is closed, and only on request.
        if (closeConn) {
            targetConn.close();
        }
    }
}
