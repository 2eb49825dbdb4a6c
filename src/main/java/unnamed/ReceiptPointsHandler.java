/*
 * Syncs ReceiptPoints rows keyed by ReceiptId, PosId and RuleId, with insertNew off. saveRow
 * returns false when the parent Receipt or PointsRule row is not found in the target; applyRow and
 * insertRow hand the row to syncRow and deleteRow, and loadRows only closes the session.
 */
package unnamed;

class ReceiptPointsHandler extends TableSyncBase {

	ReceiptPointsHandler() {
		super(new String[] { "ReceiptId", "PosId", "RuleId" });
		insertNew = false;
	}

	@Override
	boolean saveRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory posDiscriminator, boolean toClose)
			throws PosPremiumException {
		// Cleared by any failed lookup; both lookups are attempted regardless.
		boolean result = true;
		try {
			String[] receiptKeys = { "ReceiptId", "PosId" }, 
						receiptRefKeys = { "ReceiptId", "PosId" };
			if (isExistKeysAndNotEmpty(currentRow, receiptKeys)) {
				if (!existsByKeys(targetSession, "Receipt", currentRow, receiptKeys, receiptRefKeys,
						posDiscriminator, false)) {
					result = false;
				}
			}
			// RuleId alone identifies the PointsRule row.
			String[] pointsRuleKeys = { "RuleId" };
			String[] pointRuleRefKeys = { "RuleId" };
			if (isExistKeysAndNotEmpty(currentRow, receiptKeys)) {
				if (!existsByKeys(targetSession, "PointsRule", currentRow, pointsRuleKeys,
						pointRuleRefKeys, posDiscriminator, false)) {
					result = false;
				}
			}
		} finally {
			// Lookups pass false, so this finally is the one place the session is closed, even on
			// an exception.
			if (toClose)
				targetSession.close();
		}

		return result;
	}

	@Override
	public void applyRow(DbConnection3 targetSession, DbConnection3 sourceSession, DataRecord currentRow,
			IdentifierFactory posDiscriminator, boolean toClose) throws PosPremiumException {
		syncRow(targetSession, sourceSession, "ReceiptPoints", currentRow, posDiscriminator, DocSynchronizer.syncFlagB, toClose);
	}

	@Override
	public void insertRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory posDiscriminator,
			boolean toClose) throws PosPremiumException {
		deleteRow(targetSession, "ReceiptPoints", currentRow, posDiscriminator, toClose);
	}

	@Override
	void loadRows(DbConnection3 targetSession, IdentifierFactory posDiscriminator, boolean closeSession) {
		if (closeSession)
			targetSession.close();
	}

}
