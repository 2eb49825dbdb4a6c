/*
 * Static SQL helpers over the back-office Receipt table. Every row is addressed by the (PosId,
 * ReceiptId) pair taken from a two-part id, and keyParams builds that pair as the first two
 * parameters of each keyed statement. findPending and loadPending only read rows with IsPending =
 * 1. closeDocument and finalizeDocument both go through update, which adds the operator when one
 * is given and always stamps LastUpdate. The close flag is passed through to each
 * DbConnectionFactory call.
 */
package unnamed;

import java.util.ArrayList;

// Pending (not yet finalized) receipts of the back office: Receipt rows with IsPending = 1, keyed by (PosId, ReceiptId).
class PendingReceiptDao {

    /**
     * Not instantiable; every member is static.
     */
    private PendingReceiptDao() {
    }

    // The pending receipts of the store among the given ReceiptIds.
    static RecordCursor findPending(DbConnection3 db, ProductRef2 storeId, int[] receiptIds, IdentifierFactory ids)
            throws DbException {
        ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < receiptIds.length; i++) {
            // Builds one named parameter per id: {7, 9} gives ":r0, :r1", with r0 = 7 and r1 = 9.
            in.append(i == 0 ? ":r" : ", :r").append(i);
            params.add(DbConnectionFactory.param("r" + i, Integer.valueOf(receiptIds[i])));
        }
        String sql = "SELECT * FROM Receipt WHERE IsPending = 1";
        // A null or null-valued store adds no StoreId condition.
        if (storeId != null && !storeId.isNull()) {
            sql += " AND StoreId = :StoreId";
            params.add(DbConnectionFactory.param("StoreId", Integer.valueOf(ids.getIntValue(storeId))));
        }
        // An empty receiptIds adds no IN clause at all, so every pending receipt is returned,
        // narrowed only by store when one is given.
        if (receiptIds.length > 0) {
            sql += " AND ReceiptId IN (" + in + ")";
        }
        // Rows come ordered by PosId, then ReceiptId.
        return DbConnectionFactory.query(db, sql + " ORDER BY PosId, ReceiptId", params, null, false);
    }

    // The pending receipt, or null when the document is not pending.
    static DataRecord loadPending(DbConnection3 db, ProductRef2 docId, IdentifierFactory ids, boolean close) {
        // Matches the full key and IsPending = 1, so an already finalized receipt gives null even
        // though its row exists.
        return DbConnectionFactory.querySingle(db, "SELECT * FROM Receipt WHERE PosId = :PosId AND ReceiptId = :ReceiptId AND IsPending = 1",
                keyParams(docId, ids), null, close);
    }

    // Closes the pending document: its state, pending flag and type; the operator when one is given.
    static void closeDocument(DbConnection3 db, ProductRef2 docId, IdentifierFactory ids, int state, int pending,
            ProductRef2 operatorId, int docType, boolean close) throws DbException {
        ArrayList<QueryParam2> params = keyParams(docId, ids);
        // Unlike finalizeDocument, the caller picks the IsPending value as well as State and Type.
        params.add(DbConnectionFactory.param("State", Integer.valueOf(state)));
        params.add(DbConnectionFactory.param("IsPending", Integer.valueOf(pending)));
        params.add(DbConnectionFactory.param("Type", Integer.valueOf(docType)));
        update(db, "State = :State, IsPending = :IsPending, Type = :Type", params, operatorId, ids, close);
    }

    // Turns the pending document into a final one of the given type.
    static void finalizeDocument(DbConnection3 db, ProductRef2 docId, IdentifierFactory ids, int docType,
            ProductRef2 operatorId, boolean close) throws DbException {
        ArrayList<QueryParam2> params = keyParams(docId, ids);
        params.add(DbConnectionFactory.param("Type", Integer.valueOf(docType)));
        // Clears IsPending and sets Type, but leaves State as it is.
        update(db, "IsPending = 0, Type = :Type", params, operatorId, ids, close);
    }

    private static void update(DbConnection3 db, String set, ArrayList<QueryParam2> params, ProductRef2 operatorId,
            IdentifierFactory ids, boolean close) throws DbException {
        // A null or null-valued operator leaves OperatorId untouched rather than clearing it.
        if (operatorId != null && !operatorId.isNull()) {
            set += ", OperatorId = :OperatorId";
            params.add(DbConnectionFactory.param("OperatorId", Integer.valueOf(ids.getIntValue(operatorId))));
        }
        // LastUpdate is appended after every caller's columns, so each update stamps the current
        // time.
        params.add(DbConnectionFactory.dateParam("LastUpdate", DateUtils.now().toTimestamp()));
        DbConnectionFactory.execute(db, "UPDATE Receipt SET " + set + ", LastUpdate = :LastUpdate"
                + " WHERE PosId = :PosId AND ReceiptId = :ReceiptId", params, "", close);
    }

    private static ArrayList<QueryParam2> keyParams(ProductRef2 docId, IdentifierFactory ids) {
        // docId must be an int array of at least two parts: part 0 is PosId and part 1 is
        // ReceiptId.
        int[] key = ids.getIntArrayValue(docId);
        ArrayList<QueryParam2> params = DbConnectionFactory.newParams();
        params.add(DbConnectionFactory.param("PosId", Integer.valueOf(key[0])));
        params.add(DbConnectionFactory.param("ReceiptId", Integer.valueOf(key[1])));
        return params;
    }
}
