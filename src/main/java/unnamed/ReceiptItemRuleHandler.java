/*
 * Syncs ReceiptItemRule rows keyed by RuleId, PosId, ReceiptItemId, ReceiptId and Type, with
 * insertNew off. saveRow checks the target for three parents, Receipt, PointsRule and ReceiptItem,
 * each only when its key columns pass isExistKeysAndNotEmpty; applyRow and insertRow hand the row
 * to syncRow and deleteRow, and loadRows only closes the session.
 */
package unnamed;

class ReceiptItemRuleHandler extends TableSyncBase {

	ReceiptItemRuleHandler() {
		super(new String[] { "RuleId", "PosId", "ReceiptItemId", "ReceiptId", "Type" });
		insertNew = false;
	}

	@Override
	boolean saveRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory posDiscriminator, boolean toClose)
			throws PosPremiumException {
		// A single failed lookup makes saveRow return false, but all three are still attempted.
		boolean result = true;
		try {
			String[] receiptKeys = { "ReceiptId", "PosId" }, receiptRefKeys = { "ReceiptId", "PosId" };
			if (isExistKeysAndNotEmpty(currentRow, receiptKeys)) {
				if (!existsByKeys(targetSession, "Receipt", currentRow, receiptKeys, receiptRefKeys, posDiscriminator,
						false)) {
					result = false;
				}
			}
			String[] pointsRuleKeys = { "RuleId" };
			String[] pointsRuleRefKeys = { "RuleId" };
			if (isExistKeysAndNotEmpty(currentRow, pointsRuleKeys)) {
				if (!existsByKeys(targetSession, "PointsRule", currentRow, pointsRuleKeys, pointsRuleRefKeys,
						posDiscriminator, false)) {
					result = false;
				}
			}
			// The ReceiptItem parent is found by the full item key, so the item must share this
			// row's receipt and POS as well.
			String[] receiptItemKeys = { "PosId", "ReceiptItemId", "ReceiptId" };
			String[] receiptItemRefKeys = { "PosId", "ReceiptItemId", "ReceiptId" };
			if (isExistKeysAndNotEmpty(currentRow, receiptItemKeys)) {
				if (!existsByKeys(targetSession, "ReceiptItem", currentRow, receiptItemKeys, receiptItemRefKeys,
						posDiscriminator, false)) {
					result = false;
				}
			}

		} finally {
			// Closing waits until all lookups are done, each of which passed false.
			if (toClose)
				targetSession.close();
		}

		return result;
	}

	@Override
	public void applyRow(DbConnection3 targetSession, DbConnection3 sourceSession, DataRecord currentRow,
			IdentifierFactory posDiscriminator, boolean toClose) throws PosPremiumException {
		syncRow(targetSession, sourceSession, "ReceiptItemRule", currentRow, posDiscriminator, DocSynchronizer.syncFlagB, toClose);
	}

	@Override
	public void insertRow(DbConnection3 targetSession, DataRecord currentRow, IdentifierFactory posDiscriminator,
			boolean toClose) throws PosPremiumException {
		deleteRow(targetSession, "ReceiptItemRule", currentRow, posDiscriminator, toClose);
	}

	@Override
	void loadRows(DbConnection3 targetSession, IdentifierFactory posDiscriminator, boolean closeSession) {
		if (closeSession)
			targetSession.close();
	}

}
