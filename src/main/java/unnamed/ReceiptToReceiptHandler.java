/*
 * Syncs ReceiptToReceipt rows keyed by ReceiptId and PosId, with insertNew off; each row refers to
 * two receipts. saveRow returns false when either referenced Receipt is not found in the target;
 * applyRow and insertRow hand the row to syncRow and deleteRow, and loadRows only closes the
 * session.
 */
package unnamed;

class ReceiptToReceiptHandler extends TableSyncBase {

	ReceiptToReceiptHandler() {
		super(new String[] { "ReceiptId", "PosId" });
		insertNew = false;
	}

	@Override
	boolean saveRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory posDiscriminator, boolean toClose)
			throws PosPremiumException {
		boolean result = true;
		try {
			String[] receiptKeys = { "ReceiptId", "PosId" }, receiptRefKeys = { "ReceiptId", "PosId" };
			if (isExistKeysAndNotEmpty(currentRow, receiptKeys)) {
				if (!existsByKeys(targetSession, "Receipt", currentRow, receiptKeys, receiptRefKeys,
						posDiscriminator, false)) {
					result = false;
				}
			}
			// The second receipt is read from this row's ReceiptId2 and PosId2 but matched against
			// Receipt's ordinary ReceiptId and PosId columns.
			String[] receipts2Keys = { "ReceiptId2", "PosId2" };
			String[] receipts2RefKeys = { "ReceiptId", "PosId" };
			if (isExistKeysAndNotEmpty(currentRow, receiptKeys)) {
				if (!existsByKeys(targetSession, "Receipt", currentRow, receipts2Keys, receipts2RefKeys,
						posDiscriminator, false)) {
					result = false;
				}
			}
		} finally {
			// Both lookups pass false, so the session is closed once, after them.
			if (toClose)
				targetSession.close();
		}

		return result;
	}

	@Override
	public void applyRow(DbConnection3 targetSession, DbConnection3 sourceSession, DataRecord currentRow,
			IdentifierFactory posDiscriminator, boolean toClose) throws PosPremiumException {
		syncRow(targetSession, sourceSession, "ReceiptToReceipt", currentRow, posDiscriminator, DocSynchronizer.syncFlagB, toClose);
	}

	@Override
	public void insertRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory posDiscriminator,
			boolean toClose) throws PosPremiumException {
		deleteRow(targetSession, "ReceiptToReceipt", currentRow, posDiscriminator, toClose);
	}

	@Override
	void loadRows(DbConnection3 targetSession, IdentifierFactory posDiscriminator, boolean closeSession) {
		if (closeSession)
			targetSession.close();
	}

}
